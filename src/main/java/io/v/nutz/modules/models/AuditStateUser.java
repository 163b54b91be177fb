/*
 * Maps audit_state_user, which assigns a user to an audit state; stateId links the row back to
 * AuditState.stateId.
 */
package io.v.nutz.modules.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("audit_state_user")
public class AuditStateUser implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private Integer id;

    @Column
    private Integer stateId;

    @Column
    private String userId;
}
