/*
 * Handles ActivityPlan records of type 1: pageData lists them, doAdd creates them with that type,
 * and doEdit and doDelete change or remove a plan by its id.
 */
package io.v.nutz.activity.controller.school;

import io.v.nutz.activity.models.ActivityPlan;
import io.v.nutz.activity.services.ActivityPlanService;
import io.v.nutz.activity.services.ActivitySchoolService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/activity/school/plan")
@RequiresAuthentication
public class ActivityPlanController {

    @Inject
    private ActivitySchoolService activitySchoolService;

    @Inject
    private ActivityPlanService activityPlanService;

    @At("")
    @Ok("beetl:platform/activity/school/ActivityPlan.html")
    @RequiresPermissions("activity.plan")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm page, String year, String name) {
        CndPlus cnd = CndPlus.create();
        // Limits the list to type 1, the type doAdd writes; year and name go to the service as
        // separate arguments.
        cnd.andExcludeEmpty("ap.type", "=", 1);
        return activityPlanService.pageData(page, year, name, null, cnd);
    }

    @At
    @ViReturn
    public Object doAdd(String name, String time, String content, String event) {
        ActivityPlan activityPlan = new ActivityPlan();
        activityPlan.setName(name);
        activityPlan.setTime(time);
        activityPlan.setContent(content);
        activityPlan.setEvent(event);
        // The type is fixed to 1 so that a new plan matches the pageData filter.
        activityPlan.setType("1");
        activityPlanService.insert(activityPlan);
        return null;
    }

    @At
    @ViReturn
    public Object doEdit(ActivityPlan activityPlan) {
        // Null fields in the bound plan are skipped, so a partial form leaves the other columns as
        // stored; the plan's id selects the row.
        activityPlanService.updateIgnoreNull(activityPlan);
        return null;
    }

    @At
    @ViReturn
    public Object doDelete(String id) {
        activityPlanService.delete(id);
        return null;
    }
}
