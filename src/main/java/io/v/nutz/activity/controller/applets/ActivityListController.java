/*
 * Serves JSON endpoints for the school activity applet: paging through activities, showing one
 * activity, and signing people up for it or cancelling. The list and detail endpoints run raw SQL
 * whose subqueries count applications with status 2 as personNum and flag whether the given user
 * already applied. The other endpoints insert, replace or delete apply rows through the apply
 * service, or look up users linked to the caller's union ids. The injected services are the only
 * fields, so calls share no request state.
 */
package io.v.nutz.activity.controller.applets;

import io.v.nutz.activity.models.ActivitySchoolApply;
import io.v.nutz.activity.services.ActivitySchoolApplyService;
import io.v.nutz.activity.services.ActivitySchoolService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.trans.Trans;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.adaptor.JsonAdaptor;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At(value = "/platform/activity/applets/list")
public class ActivityListController {

    /**
     * Injected by the bean name Sys_user; findUser runs its user query through it.
     */
    @Inject("Sys_user")
    private ViService<Sys_user> sysUserViService;

    @Inject
    private ActivitySchoolService activitySchoolService;
    @Inject
    private ActivitySchoolApplyService activitySchoolApplyService;


    /**
     * A time of "recent" keeps activities ending after today and "history" keeps those ending
     * before today; any other value, including null, adds no date filter. The result is paged with
     * the number and size from PageForm.
     */
    @At
    @ViReturn
    public Object pageData(PageForm page, String userId, String time) {
        Sql sql = Sqls.create(
                "SELECT\n" +
                        "	school.id,\n" +
                        "    school.`name`,\n" +
                        "    school.address,\n" +
                        "    school.applyStartTime,\n" +
                        "    school.applyEndTime,\n" +
                        "    school.startTime,\n" +
                        "    school.endTime,\n" +
                        "    school.image,\n" +
                        "	(SELECT count( 1 ) FROM activity_school_apply app WHERE app.activityId = school.id AND app.`status` = 2 ) personNum,\n" +
                        "	(SELECT count( 1 ) FROM activity_school_apply app WHERE app.activityId = school.id AND ( app.applyUser = @userid OR app.userId = @userid )) > 0 applied\n" +
                        "FROM\n" +
                        "	activity_school school\n" +
                        "	LEFT JOIN activity_school_apply asa ON asa.activityId = school.id\n" +
                        "	$condition\n"
        )
                .setParam("userid", userId);
        CndPlus cnd = CndPlus.create();
        // Excludes activities flagged close or isSave.
        cnd.and("school.close", "!=", true);
        cnd.and("school.isSave", "!=", true);
        // This is a LIKE match on applyWay, so it also matches values that merely contain 3.
        cnd.where().andLike("school.applyWay ", "3");
        if ("recent".equals(time)) {
            cnd.and(new Static("CURRENT_DATE() < school.endTime"));
        } else if ("history".equals(time)) {
            cnd.and(new Static("CURRENT_DATE() > school.endTime"));
        }
        // The LEFT JOIN yields one row per application, so grouping by school id brings each
        // activity back to a single row.
        cnd.groupBy("school.id");
        cnd.desc("school.startTime");
        sql.setCondition(cnd);
        return activitySchoolService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }


    /**
     * The template spells the user placeholder both as userId and as userid, so both are bound to
     * the same value.
     */
    @At
    @ViReturn
    public Object getActivity(String id, String userId) {
        Sql sql = Sqls.create(
                "SELECT\n" +
                        "	school.id,\n" +
                        "    school.`name`,\n" +
                        "    school.address,\n" +
                        "    school.applyStartTime,\n" +
                        "    school.applyEndTime,\n" +
                        "    school.startTime,\n" +
                        "    school.endTime,\n" +
                        "    school.image,\n" +
                        "    school.applyWay,\n" +
                        "    school.eventNotification,\n" +
                        "	(SELECT count( 1 ) FROM activity_school_apply app WHERE app.activityId = school.id AND app.`status` = 2 ) personNum,\n" +
                        "	(SELECT count( 1 ) FROM activity_school_apply app WHERE app.activityId = school.id AND ( app.applyUser = @userId OR app.userId = @userid )) > 0 applied\n" +
                        "FROM\n" +
                        "	activity_school school\n" +
                        "WHERE\n" +
                        "    school.id = @id\n" +
                        "	$condition\n"
        )
                .setParam("id", id)
                .setParam("userId", userId)
                .setParam("userid", userId);

        // fetch returns the single matching activity row, including applyWay and
        // eventNotification, which the list query leaves out.
        return activitySchoolService.fetch(sql);
    }

    @At
    @ViReturn
    @AdaptBy(type = JsonAdaptor.class)
    public Object doApply(@Param("apply") ActivitySchoolApply apply) {
        // Status 2 is the value the personNum subqueries count, so a new application counts toward
        // the total at once.
        apply.setStatus(2);
        activitySchoolApplyService.insert(apply);
        return null;
    }

    @At
    @ViReturn
    @AdaptBy(type = JsonAdaptor.class)
    public Object doUniteApply(@Param("apply") List<ActivitySchoolApply> apply,@Param("activityId") String activityId,@Param("unionId") String unionId) {
        // The delete and the inserts share one transaction. If any insert fails, the delete is
        // rolled back and the previous sign-ups for this activity and union id stay in place.
        Trans.exec(() -> {
            // The submitted list replaces every existing application for this activity and union
            // id. An empty list simply removes them all.
            activitySchoolApplyService.clear(Cnd.where("activityId","=",activityId)
                    .and("unionId","=",unionId));

            apply.forEach(v->{
                v.setStatus(2);
                // The activity id from the request parameter overrides any activityId sent inside
                // each item.
                v.setActivityId(activityId);
                activitySchoolApplyService.insert(v);
            });
        });
        return null;
    }

    @At
    @ViReturn
    @AdaptBy(type = JsonAdaptor.class)
    public Object removeApply(@Param("activityId") String activityId, @Param("userId") String userId) {
        // This matches on applyUser only, while the applied flag in the queries also counts rows
        // whose userId matches.
        activitySchoolApplyService.clear(Cnd.where("activityId", "=", activityId)
                .and("applyUser", "=", userId));
        return null;
    }


    @At
    @ViReturn
    @AdaptBy(type = JsonAdaptor.class)
    public Object findUser(@Param("userId") String userId, @Param("searchName") String searchName) {
        Cnd cnd = Cnd.NEW();
        // The columns are aliased to the field names of an apply record: applyUser, unitId and
        // unionId.
        Sql sql = Sqls.create("SELECT id applyUser, loginname, username, sex, mobile, unitid unitId, unionid unionId FROM `user` $condition\n")
                .setParam("userId", userId)
                .setParam("roleId", "5d342e614e9a48288d50154bcdcc75d3");


        //只查询该用户在指定角色下关联的unionid对应的用户
        cnd.and("unionid", "in", "(SELECT sur.unionid FROM sys_user_role sur WHERE sur.userId = '" + Sqls.escapeSqlFieldValue(userId) + "' AND sur.roleId = '5d342e614e9a48288d50154bcdcc75d3')");
        // A blank searchName returns every user under the union filter. Otherwise the name test
        // matches on username or loginname.
        if (Strings.isNotBlank(searchName)) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.andLike("username", searchName)
                    .orLike("loginname", searchName);
            // Adding the LIKE conditions as one group keeps the OR inside it, so it cannot bypass
            // the union-id condition.
            cnd.and(group);
        }
        sql.setCondition(cnd);

        return sysUserViService.listMap(sql);
    }

    /**
     * 根据unionId以及活动id获取报名人员
     */
    @At
    @ViReturn
    @AdaptBy(type = JsonAdaptor.class)
    public Object getApplyPerson(@Param("activityId") String activityId, @Param("unionId") String unionId) {
        // This uses the same activityId and unionId pair that doUniteApply clears and refills, so
        // it returns the current group sign-up.
        Cnd cnd = Cnd.NEW();
        cnd.and("activityId", "=", activityId)
                .and("unionId", "=", unionId);
        return activitySchoolApplyService.query(cnd);
    }

}
