/*
 * Maps school_assign_grades, which assigns a user and unit to an event of a school activity. The
 * id is set from uuid() before insert.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("school_assign_grades")
public class SchoolAssignGrades implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String userId;

    @Column
    private String unitId;

    @Column
    private String eventId;

    @Column
    private String activityId;
}
