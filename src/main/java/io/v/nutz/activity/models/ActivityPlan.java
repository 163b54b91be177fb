/*
 * Maps activity_plan, a named plan with a time string, long text content, an event description, a
 * money amount and the tissueId it belongs to. The id is set from uuid() before insert.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_plan")
public class ActivityPlan implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @ColDefine(width = 255)
    private String name;

    /**
     * Kept as a string. ActivityPlanService filters by year on its first four characters, so it
     * must start with a four-digit year.
     */
    @Column
    private String time;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String content;

    @Column
    @ColDefine(width = 255)
    private String event;

    @Column
    private String type;

    /**
     * Width 15 with precision 2 allows values up to thirteen integer digits and two decimals.
     */
    @Column
    @ColDefine(width = 15, precision = 2)
    private Double money;

    @Column
    private String activityType;

    @Column
    private String tissueId;
}
