/*
 * Manages site types with their audit states and the users assigned to each state, linked by
 * module name. add and edit run in a transaction. edit deletes the old module's states and their
 * users, then writes the type and reinserts the states from the submitted object.
 */
package io.v.nutz.activity.services;

import io.v.nutz.activity.models.ActivityType;
import io.v.nutz.modules.models.AuditState;
import io.v.nutz.modules.models.AuditStateUser;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.trans.Trans;

/**
 * 场地类型服务: 类型及其审核状态、各状态的审核人
 */
@IocBean(args = "refer:dao")
public class ActivityTypeService extends ViService<ActivityType> {

    public ActivityTypeService(Dao dao) {
        super(dao, ActivityType.class);
    }

    public void add(ActivityType activityType) {
        Trans.exec(() -> {
            dao().insert(activityType);
            insertStates(activityType);
        });
    }

    /**
     * 修改类型, 原模块的审核状态及审核人整体替换
     */
    public void edit(ActivityType activityType) {
        Trans.exec(() -> {
            // The stored row is read before the update because the old module name is needed to
            // find states that the new name no longer links to.
            ActivityType old = fetch(activityType.getId());
            List<AuditState> states = dao().query(AuditState.class, Cnd.where("module", "=", old.getModuleName()));
            for (AuditState state : states) {
                // Users are removed per state while the state ids are still known. Once the states
                // are deleted, their ids can no longer be looked up.
                dao().clear(AuditStateUser.class, Cnd.where("stateId", "=", state.getStateId()));
            }
            dao().clear(AuditState.class, Cnd.where("module", "=", old.getModuleName()));
            // This is a full update rather than updateIgnoreNull, so null fields in the submitted
            // object overwrite the stored values.
            dao().update(activityType);
            insertStates(activityType);
        });
    }

    /**
     * 当前最大审核状态码(无则为0)
     */
    public Integer findMaxStateId() {
        return count(Sqls.create("SELECT MAX(stateId) FROM audit_state"));
    }

    private void insertStates(ActivityType activityType) {
        // A type with no states stops here, which after edit leaves the module with no audit
        // states.
        if (Lang.isEmpty(activityType.getAuditStateList())) {
            return;
        }
        // Writes the states through the @Many mapping from module to moduleName. Each state's own
        // user list is written in the following loop.
        dao().insertLinks(activityType, "^auditStateList$");
        for (AuditState state : activityType.getAuditStateList()) {
            dao().insertLinks(state, "^auditStateUserList$");
        }
    }
}
