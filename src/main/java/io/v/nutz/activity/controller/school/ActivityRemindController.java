/*
 * Serves the activity-reminder page. It lists school activities whose sign-up window includes
 * today, shows each union's sign-up count next to the mobiles and names of its users holding one
 * fixed role, and sends template SMS reminders to them. pageData and getActivitys supply the
 * activity choices, and getUnionRemind builds the union table for a chosen activity. sendAllRemind
 * reruns a similar union query and passes each union with no sign-ups to sendRemind. Every route
 * needs an authenticated user; index, sendRemind and sendAllRemind also need the activity.remind
 * permission.
 */
package io.v.nutz.activity.controller.school;

import io.v.nutz.activity.models.ActivitySchoolEvent;
import io.v.nutz.activity.services.ActivitySchoolApplyService;
import io.v.nutz.activity.services.ActivitySchoolService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.RCSCloudAPI;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.services.SysUnionService;
import io.v.nutz.util.ShiroUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/activity/remind")
@RequiresAuthentication
public class ActivityRemindController {

    @Inject
    private ActivitySchoolService activitySchoolService;

    @Inject("ActivitySchoolEvent")
    private ViService<ActivitySchoolEvent> activitySchoolEventViService;

    @Inject
    private ActivitySchoolApplyService activitySchoolApplyService;

    @Inject
    private SysUnionService sysUnionService;

    /**
     * An instance is needed for getMangeClubStr in getActivitys, while getUnionId there is called
     * statically.
     */
    @Inject
    private Vi vi;

    @At("")
    @Ok("beetl:platform/activity/school/ActivityRemind.html")
    @RequiresPermissions("activity.remind")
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
    public Object pageData(PageForm page, String name, String activityId) {
        // The correlated subquery yields applyNum as 0 for an activity with no sign-ups instead of
        // dropping its row. $condition is replaced by the condition set below, which carries both
        // the filters and the ordering.
        Sql sql = Sqls.create("" +
                "SELECT\n" +
                "    school.id,\n" +
                "    school.planId,\n" +
                "    school.`name`,\n" +
                "    school.address,\n" +
                "    school.applyStartTime,\n" +
                "    school.applyEndTime,\n" +
                "    school.startTime,\n" +
                "    school.endTime,\n" +
                "    school.unitSponsor,\n" +
                "    school.unitJointly,\n" +
                "    school.gameStyle,\n" +
                "    school.funding,\n" +
                "    school.applyWay,\n" +
                "    school.personType,\n" +
                "    school.activityLevel,\n" +
                "\t(SELECT COUNT(1) FROM activity_school_apply asa WHERE asa.activityId = school.id) applyNum\n" +
                "FROM\n" +
                "    activity_school school\n" +
                "\t$condition\n");
        CndPlus cnd = CndPlus.create();
        // The value is bound as true, so rows with close false pass. Under SQL comparison rules, a
        // NULL close compares as unknown and its row is left out; isSave below works the same way.
        cnd.and("school.close", "!=", true);
        cnd.and("school.isSave", "!=", true);
        // Both bounds are inclusive and use the database's current date, so an activity whose
        // applyEndTime is today still appears.
        cnd.and(new Static("CURRENT_DATE() >= school.applyStartTime AND CURRENT_DATE() <= school.applyEndTime"));
        cnd.andExcludeEmpty("school.id", "=", activityId);
        // The name filter is added only when name holds non-whitespace text; it matches
        // school.name as a substring.
        if (Strings.isNotBlank(name)) {
            cnd.where().andLike("school.name", name);
        }
        // Latest start first, so with paging the first page holds the activities that start
        // latest.
        cnd.desc("school.startTime");
        sql.setCondition(cnd);
        return activitySchoolService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    @At
    @ViReturn
    public Object getUnionRemind(String activityId) {
        // The query returns one row per union, ordered by unioncode. telephone and unionleader
        // comma-join the mobiles and usernames of users tied to that union through the fixed role
        // id, and num counts this activity's sign-ups from that union. GROUP_CONCAT gives NULL
        // when nobody holds the role, and its order is not pinned, so positions in the two lists
        // are not guaranteed to line up.
        Sql sql = Sqls.create("SELECT\n" +
                "\tun.id,\n" +
                "\tun.unionname,\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\tGROUP_CONCAT(su.mobile)\n" +
                "\tFROM\n" +
                "\t\tsys_user_role sur\n" +
                "\t\tLEFT JOIN sys_user su ON su.id = sur.userId\n" +
                "\t\tLEFT JOIN sys_role sr ON sr.id = sur.roleId\n" +
                "\tWHERE\n" +
                "\t\tsur.unionid = un.id\n" +
                "\t\tAND sr.id = @roleId\n" +
                "\t) telephone,\n" +
                "\n" +
                " \t(\n" +
                " \tSELECT\n" +
                " \t\tGROUP_CONCAT(su.username)\n" +
                " \tFROM\n" +
                " \t\tsys_user_role sur\n" +
                " \t\tLEFT JOIN sys_user su ON su.id = sur.userId\n" +
                " \t\tLEFT JOIN sys_role sr ON sr.id = sur.roleId\n" +
                " \tWHERE\n" +
                " \t\tsur.unionid = un.id\n" +
                " \t\tAND sr.id = @roleId\n" +
                " \t) unionleader,\n" +
                "\t( SELECT COUNT( 1 ) FROM activity_school_apply asp WHERE asp.unionId = un.id AND asp.activityId = @activityId ) num\n" +
                "FROM\n" +
                "\t`sys_union` un\n" +
                "ORDER BY\n" +
                "\tun.unioncode\n").setParam("roleId", "5d342e614e9a48288d50154bcdcc75d3").setParam("activityId", activityId);
        List<Record> unions = sysUnionService.list(sql);
        // This runs one extra query per union, attaching that union's apply rows for the activity
        // under users, sorted by identity descending. For example, 30 unions cost 31 queries in
        // all.
        unions.forEach(v -> v.set("users", activitySchoolApplyService.query(Cnd.where("unionId", "=", v.getString("id")).and("activityId", "=", activityId).desc("identity"))));
        return unions;
    }

    /**
     * 发送提醒
     *
     * @param phone
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("activity.remind")
    public Object sendRemind(String phone, String unionname) {
        // phone is a comma-joined list like the telephone column, so a value "a,b" sends two
        // messages. Each message uses the same template, with its @1@ parameter set to the union
        // name.
        for (String p : phone.split(",")) {
            RCSCloudAPI.sendTplSms("SMS_TEMPLATE_ID_PLACEHOLDER", p, "@1@=" + unionname, "");
        }
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("activity.remind")
    public Object sendAllRemind(String activityId) {
        // This is the same union query as getUnionRemind without the leader names, since only
        // mobiles and counts are needed here.
        Sql sql = Sqls.create("SELECT\n" +
                "\tun.id,\n" +
                "\tun.unionname,\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\tGROUP_CONCAT(su.mobile)\n" +
                "\tFROM\n" +
                "\t\tsys_user_role sur\n" +
                "\t\tLEFT JOIN sys_user su ON su.id = sur.userId\n" +
                "\t\tLEFT JOIN sys_role sr ON sr.id = sur.roleId\n" +
                "\tWHERE\n" +
                "\t\tsur.unionid = un.id\n" +
                "\t\tAND sr.id = @roleId\n" +
                "\t) telephone,\n" +
                "\t( SELECT COUNT( 1 ) FROM activity_school_apply asp WHERE asp.unionId = un.id AND asp.activityId = @activityId ) num\n" +
                "FROM\n" +
                "\t`sys_union` un\n" +
                "ORDER BY\n" +
                "\tun.unioncode\n").setParam("roleId", "5d342e614e9a48288d50154bcdcc75d3").setParam("activityId", activityId);
        List<Record> unions = sysUnionService.list(sql);
        // The filter keeps only unions with num 0 (no sign-up for this activity) that have at
        // least one role holder's mobile. A union with num 0 and a NULL telephone is skipped
        // because there is nobody to text.
        List<Record> collect = unions.stream().filter(v -> v.getInt("num") <= 0 && v.getString("telephone") != null).collect(Collectors.toList());
        collect.forEach(v -> sendRemind(v.getString("telephone"), v.getString("unionname")));
        return null;
    }

    @At
    @ViReturn
    public Object getActivitys() {
        // Holders of sysadmin or A06 get every activity. Otherwise H04 limits the list to the
        // user's own union and H02 to the clubs they manage; a user with both roles gets both
        // clauses ANDed. A user with neither role gets no filter, so all activities are returned.
        Cnd cnd = Cnd.NEW();
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            //校级管理员取自己学校
            if (ShiroUtil.hasRole("H04")) {
                cnd.and("belongUnionId", "=", Vi.getUnionId());
            }
            //俱乐部获取管理的俱乐部
            if (ShiroUtil.hasRole("H02")) {
                cnd.and("belongClubId", "in", vi.getMangeClubStr());
            }
        }
        return activitySchoolService.query(cnd);
    }
}
