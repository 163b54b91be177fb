/*
 * Maps activity_event, the catalogue of sports events with category, distance, project type and
 * code, plus an enable flag. startAgeDate and endAgeDate bound the birth dates an event accepts.
 * The id is set from uuid() before insert.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_event")
public class ActivityEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @ColDefine(width = 255)
    private String allName;

    @Column
    private String competitionCategory;

    @Column
    private String distance;

    @Column
    private String sports;

    @Column
    private String exerciseType;

    @Column
    private Integer isMenWomen;

    @Column
    private String projectType;

    @Column
    private Boolean isInterest;

    @Column
    private String projectCode;

    @Column
    private Boolean whetherEnable;

    /**
     * ColType.DATE stores only the calendar date, so any time of day on these values is dropped
     * when saved.
     */
    @Column
    @ColDefine(type = ColType.DATE)
    private Date startAgeDate;

    @Column
    @ColDefine(type = ColType.DATE)
    private Date endAgeDate;
}
