/*
 * Maps activity_school_apply, one person's application to an activity event. It holds copies of
 * the person's login name, name, sex and mobile taken when they apply, together with union, unit,
 * team and status data. The id is set from uuid() before insert.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_school_apply")
public class ActivitySchoolApply implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    /**
     * activityId and eventId tie the application to an ActivitySchool and one of its events, and
     * userId ties it to the person.
     */
    @Column
    private String activityId;

    @Column
    private String eventId;

    @Column
    private String userId;

    @Column
    private String applyUser;

    @Column
    private String unionId;

    @Column
    private String unitId;

    // 非表列: 单位名取自 user/sys_unit 连接, 列表 SQL 的 apply.* 与 us.unitname 不可重名
    private String unitname;

    @Column
    private String loginname;

    @Column
    private String username;

    @Column
    private String sex;

    @Column
    private String mobile;

    @Column
    private Integer status;

    /**
     * Several identities per application are kept as a JSON array in one MySQL JSON column.
     */
    @Column
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<String> identity;

    @Column
    private String awardsMode;

    @Column
    private String activityUnionId;

    @Column
    @ColDefine(width = 255)
    private String activityUnionName;

    @Column
    private String teamId;

    @Column
    private String team;

    @Column
    @ColDefine(type = ColType.DATETIME)
    private Date applyDate;

    /**
     * Four independent role flags within the union, so a person can hold more than one.
     */
    @Column
    private Boolean unionLeader;

    @Column
    private Boolean unionCoach;

    @Column
    private Boolean unionHead;

    @Column
    private Boolean unionStaff;
}
