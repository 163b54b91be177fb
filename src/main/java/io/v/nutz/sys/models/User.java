/*
 * Maps the user view: a flat user row with the unit and union names joined in. id is the @Name key
 * and has no generated value.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

// 视图 user，只读
@Data
@Table("user")
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    private String id;

    @Column
    private String loginname;

    @Column
    private String username;

    @Column
    private String sex;

    @Column
    private String mobile;

    @Column
    private String unitid;

    @Column
    private String unitname;

    @Column
    private String unionid;

    @Column
    private String unionname;
}
