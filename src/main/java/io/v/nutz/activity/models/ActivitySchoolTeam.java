/*
 * Maps activity_school_team, a named team within one activity event, ordered by location. The id
 * is set from uuid() before insert.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_school_team")
public class ActivitySchoolTeam implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String name;

    @Column
    private String activityId;

    @Column
    private String eventId;

    @Column
    private Integer location;
}
