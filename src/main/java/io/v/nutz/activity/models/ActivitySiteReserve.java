/*
 * Maps activity_site_reserve, one booking of a site for a day and a time range. It holds the
 * reserving person, an integer reserve state and the site manager. The audit trail is stored as a
 * JSON list of maps.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;
import org.nutz.lang.util.NutMap;

@Data
@Table("activity_site_reserve")
public class ActivitySiteReserve implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String sqid;

    @Column
    private String site_id;

    @Column
    private Integer reserve_state;

    /**
     * reserve_day, start_time and end_time are plain strings, so any ordering or overlap check
     * depends on their text format.
     */
    @Column
    private String reserve_day;

    @Column
    private String reserve_person_id;

    @Column
    private String reserve_person;

    @Column
    private String start_time;

    @Column
    private String end_time;

    /**
     * Each audit step is one map in a single MySQL JSON column, so the whole list is rewritten
     * whenever the entity is updated.
     */
    @Column
    @ColDefine(customType = "json", type = ColType.MYSQL_JSON)
    private List<NutMap> auditList;

    @Column
    private String site_manager_id;
}
