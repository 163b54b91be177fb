/*
 * Maps audit_state: one state of an audit flow per module, with its name, colour and audit type.
 */
package io.v.nutz.modules.models;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("audit_state")
public class AuditState implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private Integer id;

    @Column
    private Integer stateId;

    @Column
    private String stateName;

    @Column
    private String stateColor;

    @Column
    private String stateAuditType;

    @Column
    private String module;

    /**
     * Loads the AuditStateUser rows whose stateId equals this row's stateId, not its id.
     */
    @Many(field = "stateId", key = "stateId")
    private List<AuditStateUser> auditStateUserList;
}
