/*
 * Keeps a school activity and its ActivitySchoolEvent rows consistent. Adds, edits and deletes
 * each run in one transaction, so a failed event insert or delete also undoes the activity change.
 * Events are always removed in bulk by activityId and rewritten through insertEvents.
 */
package io.v.nutz.activity.services;

import io.v.nutz.activity.models.ActivitySchool;
import io.v.nutz.activity.models.ActivitySchoolEvent;
import io.v.nutz.service.ViService;

import java.util.Date;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.trans.Trans;

/**
 * 校级活动服务: 活动及其比赛项目
 */
@IocBean(args = "refer:dao")
public class ActivitySchoolService extends ViService<ActivitySchool> {

    public ActivitySchoolService(Dao dao) {
        super(dao, ActivitySchool.class);
    }

    /**
     * 新增活动及其项目, 返回活动id
     */
    public String doAdd(ActivitySchool school, ActivitySchoolEvent[] events) {
        // The activity must be inserted first, because its uuid id is generated at insert and then
        // stamped onto every event.
        Trans.exec(() -> {
            dao().insert(school);
            insertEvents(school.getId(), events);
        });
        // Read after the transaction, when the id set before insert is present.
        return school.getId();
    }

    /**
     * 修改活动; 报名截止(原截止时间)前才替换其项目, 截止后项目已有报名, 保持不变
     */
    public void doEdit(ActivitySchool school, ActivitySchoolEvent[] events, Date applyEndTime) {
        Trans.exec(() -> {
            dao().updateIgnoreNull(school);
            // A null deadline counts as still open. For example, a deadline tomorrow means the
            // events are cleared and reinserted, while one yesterday keeps the stored events. A
            // null events array in the open case leaves the activity with no events.
            if (applyEndTime == null || applyEndTime.after(new Date())) {
                dao().clear(ActivitySchoolEvent.class, Cnd.where("activityId", "=", school.getId()));
                insertEvents(school.getId(), events);
            }
        });
    }

    /**
     * 删除活动及其项目
     */
    public void doDelete(String id) {
        Trans.exec(() -> {
            // Events go first so no event row is left pointing at a deleted activity if the second
            // delete fails and the transaction rolls back.
            dao().clear(ActivitySchoolEvent.class, Cnd.where("activityId", "=", id));
            dao().delete(ActivitySchool.class, id);
        });
    }

    private void insertEvents(String activityId, ActivitySchoolEvent[] events) {
        if (events != null) {
            for (ActivitySchoolEvent event : events) {
                // Overwrites any activityId the caller sent, so every event belongs to the
                // activity being saved.
                event.setActivityId(activityId);
                dao().insert(event);
            }
        }
    }
}
