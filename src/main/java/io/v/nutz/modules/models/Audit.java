/*
 * Maps the audit table: one audit opinion recorded against a login name. Its string id is filled
 * from uuid() before insert.
 */
package io.v.nutz.modules.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("audit")
public class Audit implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String loginname;

    @Column
    @ColDefine(width = 255)
    private String auditOpinion;
}
