/*
 * Maps sys_user, the account that Shiro authenticates and keeps as the session principal. password
 * holds the hex digest of a salted SHA-256 hash with 1024 iterations, and salt is the value used
 * for that hash.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("sys_user")
public class Sys_user implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String username;

    @Column
    private String loginname;

    @Column
    private String password;

    @Column
    private String salt;

    @Column
    private String mobile;

    @Column
    private String unitid;

    @Column
    private String unionId;

    @Column
    private String sex;

    @Column
    @ColDefine(type = ColType.DATE)
    private Date birthday;

    @Column
    private String idcard;

    @Column
    private String personType;

    @Column
    private String userState;

    @Column
    private Integer member;

    @Column
    private Integer welfareMember;

    /**
     * Filled only by fetchLinks, which UserRealm runs at login; a plain fetch leaves unit and
     * union unset.
     */
    @One(field = "unitid")
    private Sys_unit unit;

    @One(field = "unionId")
    private Sys_union union;
}
