/*
 * Backs the sign-up review page. It lists sign-ups with status 1 for activities whose sign-up
 * window includes today, and lets a reviewer overwrite a sign-up's status. The page and both data
 * routes need the activity.review permission on top of authentication.
 */
package io.v.nutz.activity.controller.school;

import io.v.nutz.activity.services.ActivitySchoolApplyService;
import io.v.nutz.activity.services.ActivitySchoolService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/activity/review")
@RequiresAuthentication
public class ActivityReviewController {

    @Inject
    private ActivitySchoolService activitySchoolService;

    @Inject
    private ActivitySchoolApplyService activitySchoolApplyService;

    @At("")
    @Ok("beetl:platform/activity/school/ActivityReview.html")
    @RequiresPermissions("activity.review")
    public void index() {
    }

    /**
     * 数据加载
     *
     * @param page
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("activity.review")
    public Object pageData(PageForm page, String name, String events) {
        Sql sql = Sqls.create("" +
                "SELECT\n" +
                "\tapply.id,\n" +
                "\tapply.loginname,\n" +
                "\tapply.username,\n" +
                "\tapply.mobile,\n" +
                "\tapply.identity,\n" +
                "\tschool.id schoolId,\n" +
                "\tschool.eventsId,\n" +
                "\tschool.applyStartTime,\n" +
                "\tschool.applyEndTime,\n" +
                "\tschool.startTime,\n" +
                "\tschool.endTime,\n" +
                "\teven.allName\n" +
                "FROM\n" +
                "\tactivity_school_apply apply\n" +
                "\tLEFT JOIN activity_school school ON apply.activityId = school.id\n" +
                "\tLEFT JOIN activity_event even ON even.id = school.eventsId\n" +
                "\t$condition\n");
        CndPlus cnd = CndPlus.create();
        // Both bounds are inclusive and use the database's date, so sign-ups for activities whose
        // window has closed or not yet opened stay hidden.
        cnd.and(new Static("CURRENT_DATE() >= school.applyStartTime AND CURRENT_DATE() <= school.applyEndTime"));
        // events narrows the list to activities linked to one event through school.eventsId.
        cnd.andExcludeEmpty("school.eventsId", "=", events);
        if (Strings.isNotBlank(name)) {
            // This filters on the activity's name as a substring, not on the applicant's name.
            cnd.where().andLike("school.name", name);
        }
        // Only status 1 rows appear, so once doPassFail stores another value the sign-up drops out
        // of this list.
        cnd.and("apply.`status`", "=", 1);
        cnd.desc("school.startTime");
        sql.setCondition(cnd);
        return activitySchoolService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("activity.review")
    public Object doPassFail(String id, String status) {
        // Whatever status string is sent is written to the single row with that id. An id that
        // matches no row changes nothing.
        Chain chain = Chain.make("status", status);
        Cnd cnd = Cnd.where("id", "=", id);
        return activitySchoolApplyService.update(chain, cnd);
    }
}
