/*
 * Maps sys_club: a club with a name of up to 255 characters and a code. Its id comes from uuid()
 * before insert.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("sys_club")
public class Sys_club implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @ColDefine(width = 255)
    private String name;

    @Column
    private String code;
}
