/*
 * Maps sys_role. UserRealm reads code as the role name that Shiro checks, and sys_user_role refers
 * to a role by its id.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("sys_role")
public class Sys_role implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String name;

    @Column
    private String code;

    @Column
    private String system_name;
}
