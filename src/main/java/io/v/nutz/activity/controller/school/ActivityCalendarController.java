/*
 * Serves the activity calendar page and two JSON feeds of activities for it, and the whole class
 * requires an authenticated user. getData returns activity_school rows with the sponsoring unit's
 * name; getWyData returns activity_tissue rows whose signUpMethod is 1. Both run raw SQL through
 * ActivitySchoolService.listMap.
 */
package io.v.nutz.activity.controller.school;

import io.v.nutz.activity.services.ActivitySchoolService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/activity/calendar")
@RequiresAuthentication
public class ActivityCalendarController {

    @Inject
    private ActivitySchoolService activitySchoolService;

    @At("")
    @Ok("beetl:platform/activity/school/ActivityCalendar.html")
    @RequiresPermissions("activity.calendar")
    public void index() {

    }

    @At
    @ViReturn
    public Object getData() {

        // The condition holds only an ordering, so $condition turns into an ORDER BY with no WHERE
        // clause and every school activity is returned.
        CndPlus cnd = CndPlus.create();
        // The left join keeps activities whose sponsor unit is missing; their unitName is null.
        Sql sql = Sqls.create("SELECT\n" +
                "\tschool.id,\n" +
                "\tschool.`name`,\n" +
                "\tschool.address,\n" +
                "\tschool.applyStartTime,\n" +
                "\tschool.applyEndTime,\n" +
                "\tschool.startTime,\n" +
                "\tschool.endTime,\n" +
                "\tun.`name` unitName\n" +
                "FROM\n" +
                "\tactivity_school school\n" +
                "\tLEFT JOIN sys_unit un ON un.id = school.unitSponsor\n" +
                "\t$condition\n");
        // Newest start time first.
        cnd.desc("school.startTime");
        sql.setCondition(cnd);
        return activitySchoolService.listMap(sql);
    }

    @At
    @ViReturn
    public Object getWyData() {
        // No ordering is applied, so rows come back in the database's default order. The type
        // column is returned under the name activityType.
        Sql sql = Sqls.create("\n" +
                "SELECT\n" +
                "\tid,\n" +
                "\t`name`,\n" +
                "\taddress,\n" +
                "\tapplyStartTime,\n" +
                "\tapplyEndTime,\n" +
                "\tstartTime,\n" +
                "\tendTime,\n" +
                "\ttype activityType\n" +
                "FROM\n" +
                "\tactivity_tissue\n" +
                "WHERE\n" +
                "\tsignUpMethod = 1\n" +
                "\n");
        return activitySchoolService.listMap(sql);
    }

}
