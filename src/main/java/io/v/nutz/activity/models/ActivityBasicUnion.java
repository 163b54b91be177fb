/*
 * Maps activity_basic_union, one union record with a display name, a code and an enable flag. The
 * id is set from uuid() before insert.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_basic_union")
public class ActivityBasicUnion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @ColDefine(width = 255)
    private String unionname;

    @Column
    private String unioncode;

    @Column
    private Boolean isEnable;
}
