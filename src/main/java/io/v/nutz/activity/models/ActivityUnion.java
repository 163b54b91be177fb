/*
 * Maps activity_union, a union taking part in one activity, stored by name. The id is set from
 * uuid() before insert.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_union")
public class ActivityUnion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String activityId;

    @Column
    @ColDefine(width = 255)
    private String unionname;
}
