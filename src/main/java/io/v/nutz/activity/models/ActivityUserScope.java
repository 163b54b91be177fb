/*
 * Maps activity_user_scope, which links a user to a numbered group with its name and creator.
 * ActivityBasicScopeService writes these rows in batches.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_user_scope")
public class ActivityUserScope implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String userId;

    @Column
    private Integer groupId;

    @Column
    @ColDefine(width = 255)
    private String groupName;

    @Column
    private String creator;
}
