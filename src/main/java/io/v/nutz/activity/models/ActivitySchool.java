/*
 * Maps activity_school, a school-level activity with its apply window, run window, level, code and
 * owning union or club. It also holds organiser fields, a notification text and several string
 * references such as planId and eventsId. The id is set from uuid() before insert, which lets
 * ActivitySchoolService read it right after insert to attach ActivitySchoolEvent rows.
 */
package io.v.nutz.activity.models;

import io.v.nutz.sys.models.Sys_file;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_school")
public class ActivitySchool implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @ColDefine(width = 255)
    private String name;

    @Column
    @ColDefine(width = 255)
    private String address;

    /**
     * applyStartTime and applyEndTime bound the apply period. ActivitySchoolService.doEdit
     * compares the previous applyEndTime with the current time to decide whether events may still
     * be replaced.
     */
    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date applyStartTime;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date applyEndTime;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date startTime;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date endTime;

    @Column
    private Integer activityLevel;

    @Column
    private String activityCode;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date foundDate;

    @Column
    private String belongUnionId;

    @Column
    private String belongClubId;

    /**
     * The file list is serialized into a single MySQL JSON column rather than a linked table.
     */
    @Column
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<Sys_file> image;

    @Column
    private String planId;

    /**
     * Boolean flags that are stored as columns. Their effect is decided by the code that reads
     * them.
     */
    @Column
    private Boolean close;

    @Column
    private Boolean isSave;

    @Column
    private String applyWay;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String eventNotification;

    @Column
    private String unitSponsor;

    @Column
    @ColDefine(width = 255)
    private String unitJointly;

    @Column
    private String gameStyle;

    @Column
    private String funding;

    @Column
    private String personType;

    @Column
    private String activityGroupId;

    @Column
    private String applyType;

    @Column
    private String eventsId;
}
