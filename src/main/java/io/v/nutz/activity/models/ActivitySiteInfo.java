/*
 * Maps activity_site_info, a site with an integer typeId that points at ActivityType and an on/off
 * state. create_time is filled through the entity's own now method.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_site_info")
public class ActivitySiteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @ColDefine(width = 255)
    private String name;

    @Column
    private Integer typeId;

    @Column
    private String contact_person;

    @Column
    private Boolean state;

    // 仅新增时写入
    @Column
    @ColDefine(type = ColType.DATETIME)
    @Prev(els = @EL("$me.now()"))
    private Date create_time;

    /**
     * Reached through the $me.now() expression on create_time, where $me is the entity being
     * inserted.
     */
    public Date now() {
        return new Date();
    }
}
