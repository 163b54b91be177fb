/*
 * Handles yearly activity plans for unions, clubs and the school: page templates, paging,
 * creation, and editing or deleting gated by ownership. doAdd derives a plan's type and tissueId
 * from the requested type and the caller's union or club. isMine checks a stored plan against the
 * same rule before doEdit or doDelete touch it. Paging filters by ap.type and passes the remaining
 * filters to ActivityPlanService.
 */
package io.v.nutz.activity.controller.union;

import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityPlan;
import io.v.nutz.activity.services.ActivityPlanService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.util.ShiroUtil;

import java.util.Objects;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/activity/plan")
@RequiresAuthentication
public class ActivityUnionPlanController {
    @Inject
    private Vi vi;
    @Inject
    private ActivityPlanService activityPlanService;

    @At(value = "/union")
    @Ok("beetl:platform/activity/union/unionPlan.html")
    @RequiresPermissions("activityYear.union.plan")
    public void unionIndex() {
    }

    @At(value = "/addUnionPlan")
    @Ok("beetl:platform/activity/union/addUnionPlan.html")
    @RequiresPermissions("activityYear.union.addPlan")
    public void addUnionPlan() {
    }

    @At(value = "/club")
    @Ok("beetl:platform/activity/union/clubPlan.html")
    @RequiresPermissions("activityYear.club.plan")
    public void clubIndex() {
    }

    @At(value = "/addClubPlan")
    @Ok("beetl:platform/activity/union/addClubPlan.html")
    @RequiresPermissions("activityYear.club.addPlan")
    public void addClubPlan() {
    }


    @At(value = "/school")
    @Ok("beetl:platform/activity/union/schoolPlan.html")
    @RequiresPermissions("activityYear.school.plan")
    public void schoolIndex() {
    }

    @At(value = "/addSchoolPlan")
    @Ok("beetl:platform/activity/union/addSchoolPlan.html")
    @RequiresPermissions("activityYear.school.addPlan")
    public void addSchoolPlan() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm page, String year, String name, String tissueId, Integer type) {
        CndPlus cnd = CndPlus.create();
        // Plans are restricted to the requested type here, and this condition is handed to the
        // service together with the year, name and tissueId filters.
        cnd.and("ap.type", "=", type);
        return activityPlanService.pageData(page, year, name, tissueId, cnd);
    }

    @At
    @ViReturn
    public Object doAdd(String name, String time, String content, String event, String type, Double money, String activityType) {
        ActivityPlan activityPlan = new ActivityPlan();
        activityPlan.setName(name);
        activityPlan.setMoney(money);
        activityPlan.setTime(time);
        activityPlan.setContent(content);
        activityPlan.setEvent(event);
        activityPlan.setActivityType(activityType);
        // The type string picks the owner. 40002 stores the caller's union id, 40003 stores the
        // caller's club id, and anything else, including null, becomes 40001 with no tissueId.
        if ("40002".equals(type)) {
            activityPlan.setType("40002");
            activityPlan.setTissueId(Vi.getUnionId());
        } else if ("40003".equals(type)) {
            activityPlan.setType("40003");
            activityPlan.setTissueId(vi.getClubId());
        } else {
            activityPlan.setType("40001");
        }
        activityPlanService.insert(activityPlan);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"activityYear.union.plan", "activityYear.club.plan", "activityYear.school.plan"}, logical = Logical.OR)
    public Object doEdit(ActivityPlan activityPlan) {
        // Ownership is checked on the plan as stored, fetched by the submitted id, so the
        // submitted tissueId and type play no part, and a missing plan fails the check.
        // updateIgnoreNull then leaves unchanged any field that is null in the submission.
        if (!isMine(activityPlanService.fetch(activityPlan.getId()))) {
            return Result.error("只能修改本工会(俱乐部)的计划");
        }
        activityPlanService.updateIgnoreNull(activityPlan);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"activityYear.union.plan", "activityYear.club.plan", "activityYear.school.plan"}, logical = Logical.OR)
    public Object doDelete(String id) {
        // A missing plan, or one owned by another union or club, returns an error and nothing is
        // deleted.
        if (!isMine(activityPlanService.fetch(id))) {
            return Result.error("只能删除本工会(俱乐部)的计划");
        }
        activityPlanService.delete(id);
        return null;
    }

    /**
     * 超管之外只可改删本工会(40002)或本俱乐部(40003)的计划, 与新增时的归属一致; 校级计划无所属
     */
    private boolean isMine(ActivityPlan plan) {
        // The sysadmin and A06 roles pass any existing plan. Otherwise a 40002 plan must match the
        // caller's union id and a 40003 plan the caller's club id. For other types the expected
        // owner is null, so a 40001 plan stored by doAdd without a tissueId passes for any caller.
        return plan != null && (ShiroUtil.hasAnyRoles("sysadmin", "A06") || Objects.equals(plan.getTissueId(),
                "40002".equals(plan.getType()) ? Vi.getUnionId() : "40003".equals(plan.getType()) ? vi.getClubId() : null));
    }

    @At
    @ViReturn
    public Object findOne(String id) {
        return activityPlanService.fetch(id);
    }

}
