/*
 * Maps activity_type, a site type with an integer id rather than a UUID, a module name and a sort
 * number. Its audit states are linked through the module name.
 */
package io.v.nutz.activity.models;

import io.v.nutz.modules.models.AuditState;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.*;

@Data
@Table("activity_type")
public class ActivityType implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private Integer id;

    @Column
    private String moduleName;

    @Column
    private Integer sortNum;

    /**
     * Matches AuditState rows whose module equals this type's moduleName, so a changed moduleName
     * no longer reaches the old states. ActivityTypeService.edit rebuilds them for that reason.
     */
    @Many(field = "module", key = "moduleName")
    private List<AuditState> auditStateList;
}
