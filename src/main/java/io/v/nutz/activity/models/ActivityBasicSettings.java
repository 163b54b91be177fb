/*
 * Maps activity_basic_settings, a tree of settings nodes where parentId points at another row's
 * id, and the id is set from uuid() before insert. The child list has no @Column, so the DAO
 * neither reads nor writes it, and it only holds child nodes in memory.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_basic_settings")
public class ActivityBasicSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String code;

    @Column
    private String parentId;

    @Column
    @ColDefine(width = 255)
    private String name;

    @Column
    private Boolean hasChildren;

    @Column
    private Integer location;

    // 子节点
    private List<ActivityBasicSettings> child;
}
