/*
 * Maps activity_results, which records one result linking an activity, an event, a user and a
 * union. Each result carries a two-decimal integral, a ranking, a head count and an integer
 * isTeamPersonal flag.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_results")
public class ActivityResults implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String activityId;

    @Column
    private String eventId;

    @Column
    private String userId;

    @Column
    private String unionId;

    /**
     * Stored with two decimals, so for example 12.345 is held at two-place precision.
     */
    @Column
    @ColDefine(width = 15, precision = 2)
    private Double integral;

    @Column
    private Integer numberOfPeople;

    @Column
    private Integer ranking;

    @Column
    private Integer isTeamPersonal;
}
