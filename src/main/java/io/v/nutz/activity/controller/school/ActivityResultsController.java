/*
 * Backs the results-entry page for school activities. It lists an activity's events with how many
 * result rows each holds, supplies sign-up data for entry forms, saves results and reads them
 * back. doAdd replaces every result of one activity event inside a single transaction. doAddUser
 * signs a person up, first creating a Sys_user account when the login name is new. getUserList,
 * getUnionList and getUnionDetails draw on sign-ups, while getUserData and getUnionData return
 * stored results ordered by ranking. Every route needs authentication; index, doAdd and doAddUser
 * also need activity.results.input.
 */
package io.v.nutz.activity.controller.school;

import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityBasicUnion;
import io.v.nutz.activity.models.ActivityBasicUnit;
import io.v.nutz.activity.models.ActivityResults;
import io.v.nutz.activity.models.ActivitySchoolApply;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import java.util.Arrays;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.util.ByteSource;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@IocBean
@Ok("json:full")
@At("/platform/activity/results/input")
@RequiresAuthentication
public class ActivityResultsController {

    /**
     * The three services are bound by bean name, since their generic ViService type alone does not
     * say which entity they serve.
     */
    @Inject("ActivityResults")
    private ViService<ActivityResults> resultsViService;

    @Inject("ActivitySchoolApply")
    private ViService<ActivitySchoolApply> activitySchoolApplyViService;

    @Inject("Sys_user")
    private ViService<Sys_user> sysUserViService;


    @At("")
    @Ok("beetl:platform/activity/school/ActivityResults.html")
    @RequiresPermissions("activity.results.input")
    public void index() {
    }

    /**
     * 加载成绩
     *
     * @param page
     * @param activityId
     * @param eventId
     * @return
     */
    @At
    @ViReturn
    public Object pageData(String groupName, PageForm page, String activityId, String eventId, String[] isMenWomen) {
        CndPlus cnd = CndPlus.create();
        // rs counts the result rows stored for the same activity and event, so 0 means no results
        // have been entered yet. ae.projectType is exposed under the alias awardsMode. The LEFT
        // JOINs keep an event row even when its event, school or category row is missing.
        Sql sql = Sqls.create("SELECT\n" +
                "\tase.id,\n" +
                "\tase.activityId,\n" +
                "\tase.eventId,\n" +
                "\tae.projectType awardsMode,\n" +
                "\tae.allName,\n" +
                "\tae.isMenWomen,\n" +
                "\tschool.`name` ,\n" +
                "\t( SELECT COUNT( 1 ) FROM activity_results ar WHERE ar.eventId = ase.eventId and ar.activityId=ase.activityId) rs\n" +
                "FROM\n" +
                "\tactivity_school_event ase\n" +
                "\tLEFT JOIN activity_event ae ON ase.eventId = ae.id\n" +
                "\tLEFT JOIN activity_school school ON school.id = ase.activityId\n" +
                "\tLEFT JOIN activity_basic_settings abs ON abs.id=ae.competitionCategory\n" +
                "\t$condition\n");
        cnd.and("ase.activityId", "=", activityId);
        Vi.cndPlus(cnd, "abs.`name`", "=", groupName);
        cnd.andExcludeEmpty("ae.id", "=", eventId);

        // isMenWomen carries filter codes: 2 and 3 select ae.isMenWomen 1 and 2, and 4 and 5
        // select ae.projectType 1 and 2. Within a group the choices are ORed, and the two groups
        // are ANDed with the rest. For example, codes {2,3,4} give (isMenWomen=1 OR isMenWomen=2)
        // AND projectType=1.
        SqlExpressionGroup menWomenGroup = new SqlExpressionGroup(), projectTypeGroup = new SqlExpressionGroup();
        // A missing parameter becomes an empty array so the stream checks below run without a null
        // and add no filter.
        if (isMenWomen == null) {
            isMenWomen = new String[0];
        }
        if (Arrays.stream(isMenWomen).anyMatch(a -> a.equals("2"))) {
            menWomenGroup.and("ae.isMenWomen", "=", 1);
        }
        if (Arrays.stream(isMenWomen).anyMatch(a -> a.equals("3"))) {
            menWomenGroup.or("ae.isMenWomen", "=", 2);
        }
        if (Arrays.stream(isMenWomen).anyMatch(a -> a.equals("4"))) {
            projectTypeGroup.and("ae.projectType", "=", 1);
        }
        if (Arrays.stream(isMenWomen).anyMatch(a -> a.equals("5"))) {
            projectTypeGroup.or("ae.projectType", "=", 2);
        }
        // Only non-empty groups are added, so a request with no codes leaves events unfiltered by
        // sex or project type.
        if (menWomenGroup.getExps().size() > 0) {
            cnd.and(menWomenGroup);
        }
        if (projectTypeGroup.getExps().size() > 0) {
            cnd.and(projectTypeGroup);
        }

        // allName is unqualified and comes from the event join, so events are listed by name in
        // descending order.
        cnd.desc("allName");
        sql.setCondition(cnd);
        return resultsViService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 单位成绩录入保存
     *
     * @param activityResults
     * @param activityId
     * @param eventId
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("activity.results.input")
    public Object doAdd(@Param("activityResults") ActivityResults[] activityResults, String activityId, String eventId) {
        // The delete and the insert run in one transaction, so a failed insert rolls back the
        // delete. The event therefore never ends up with its old results gone and the new ones
        // missing.
        Trans.exec(() -> {
            resultsViService.clear(Cnd.where("activityId", "=", activityId).and("eventId", "=", eventId));
            resultsViService.insert(activityResults);
        });
        return null;
    }

    /**
     * 单位成绩录入公里成绩添加球员
     *
     * @param activitySchoolApply
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("activity.results.input")
    public Object doAddUser(ActivitySchoolApply activitySchoolApply) {
        // The account is looked up by the submitted login name. If it exists under a different
        // username, the request is refused with an error saying the number is already taken and
        // asking to check that name and number match. If the username matches, the existing
        // account is signed up.
        Sys_user sysUser = sysUserViService.fetch(Cnd.where("loginname", "=", activitySchoolApply.getLoginname()));
        if (sysUser != null && sysUser.getLoginname().equals(activitySchoolApply.getLoginname())) {
            if (!sysUser.getUsername().equals(activitySchoolApply.getUsername())) return Result.error("工号已存在，请检查姓名和工号是否一致！");
        }
        if (sysUser == null) {
            // The new account and its sign-up are written in one transaction, so a failure in any
            // lookup or insert leaves neither row.
            Trans.exec(() -> {
                Sys_user user = new Sys_user();
                user.setId(R.UU32());
                // Each new user gets a fresh random salt. The stored password is the hex of a
                // SHA-256 hash of the fixed default password with that salt over 1024 iterations,
                // so login checks must use the same salt and iteration count.
                String salt = R.UU32();
                user.setSalt(salt);
                user.setPassword(new Sha256Hash("DEFAULT_PASSWORD_PLACEHOLDER", ByteSource.Util.bytes(salt), 1024).toHex());
                user.setUsername(activitySchoolApply.getUsername());
                user.setLoginname(activitySchoolApply.getLoginname());
                user.setSex(activitySchoolApply.getSex());
                user.setUnitid(activitySchoolApply.getUnitId());
                user.setMobile(activitySchoolApply.getMobile());
                sysUserViService.insert(user);

                // On this path the unit and its union are expected to exist. If either fetch
                // returns null, the dereference throws and the transaction undoes the new account.
                ActivityBasicUnit activityBasicUnit = activitySchoolApplyViService.dao().fetch(ActivityBasicUnit.class, Cnd.where("id", "=", user.getUnitid()));
                ActivityBasicUnion basicUnion = activitySchoolApplyViService.dao().fetch(ActivityBasicUnion.class, Cnd.where("id", "=", activityBasicUnit.getUnionid()));
                activitySchoolApply.setUserId(user.getId());
                activitySchoolApply.setApplyDate(DateUtil.getDate());
                activitySchoolApply.setSex(user.getSex());
                activitySchoolApply.setUnitId(user.getUnitid());
                activitySchoolApply.setActivityUnionId(basicUnion.getId());
                activitySchoolApply.setActivityUnionName(basicUnion.getUnionname());
                activitySchoolApplyViService.insert(activitySchoolApply);
            });
        } else {
            // For an existing user, sex and unit come from the account and overwrite the submitted
            // values. The union fields are set only when both the unit and its union are found;
            // otherwise the apply row keeps what the form sent.
            activitySchoolApply.setUserId(sysUser.getId());
            activitySchoolApply.setApplyDate(DateUtil.getDate());
            activitySchoolApply.setSex(sysUser.getSex());
            activitySchoolApply.setUnitId(sysUser.getUnitid());
            ActivityBasicUnit activityBasicUnit = activitySchoolApplyViService.dao().fetch(ActivityBasicUnit.class, Cnd.where("id", "=", sysUser.getUnitid()));
            ActivityBasicUnion basicUnion = activityBasicUnit == null ? null : activitySchoolApplyViService.dao().fetch(ActivityBasicUnion.class, Cnd.where("id", "=", activityBasicUnit.getUnionid()));
            if (basicUnion != null) {
                activitySchoolApply.setActivityUnionId(basicUnion.getId());
                activitySchoolApply.setActivityUnionName(basicUnion.getUnionname());
            }
            activitySchoolApplyViService.insert(activitySchoolApply);
        }
        return null;
    }


    @At
    @ViReturn
    public Object getUserList(String activityId, String eventId, Integer isMenWomen) {
        CndPlus cnd = CndPlus.create();
        // Only sign-ups with awardsMode 1 are listed. Code 1 keeps male (男) users and 2 keeps
        // female (女) users; null or any other value returns both.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.id,u.username,u.loginname,u.unionId,\n "+
                "\tu.unionname,u.sex\n" +
                "FROM\n" +
                "\tactivity_school_apply asa\n" +
                "\tLEFT JOIN `user` u ON u.id = asa.userId $condition\n");
        cnd.and("asa.activityId", "=", activityId);
        cnd.and("asa.eventId", "=", eventId);
        cnd.and("asa.awardsMode", "=", 1);
        if (isMenWomen != null && isMenWomen == 1) {
            cnd.and("u.sex", "=", "男");
        }
        if (isMenWomen != null && isMenWomen == 2) {
            cnd.and("u.sex", "=", "女");
        }
        sql.setCondition(cnd);
        return activitySchoolApplyViService.listMap(sql);
    }


    /**
     * 单位公里人员添加去重操作
     *
     * @param activityId
     * @param eventId
     * @param unionId
     * @return
     */
    @At
    @ViReturn
    public Object getUnionDetails(String activityId, String eventId, String unionId) {
        // A count above 0 means the union already has sign-ups for this activity event.
        return activitySchoolApplyViService.count(Cnd.where("activityId", "=", activityId).and("eventId", "=", eventId).and("unionId", "=", unionId));
    }

    @At
    @ViReturn
    public Object getUnionList(String activityId, String eventId) {
        // Returns the distinct unions with sign-ups for the event. Sign-ups whose union is not
        // found fall into one row with a null id and name.
        Sql sql = Sqls.create("\n" +
                "SELECT\n" +
                "\tun.id,\n" +
                "\tun.unionname\n" +
                "FROM\n" +
                "\tactivity_school_apply asa\n" +
                "\tLEFT JOIN sys_union un ON un.id = asa.unionId\n" +
                "WHERE\n" +
                "\tasa.activityId = @activityId\n" +
                "\tAND asa.eventId = @eventId\n" +
                "\n" +
                "GROUP BY\n" +
                "\tun.unionname\n");
        sql.setParam("activityId", activityId).setParam("eventId", eventId);
        return activitySchoolApplyViService.list(sql);
    }


    /**
     * 个人成绩录入
     *
     * @param activityId
     * @param eventId
     * @return
     */
    @At
    @ViReturn
    public Object getUserData(String activityId, String eventId, Integer isMenWomen) {
        CndPlus cnd = CndPlus.create();
        // Each stored result comes with the user's name, union and sex. The sex codes work as in
        // getUserList, and ascending ranking puts rank 1 first.
        Sql sql = Sqls.create("SELECT\n" +
                "    ar.id,\n" +
                "\tar.userId,\n" +
                "\tar.activityId,\n" +
                "\tar.eventId,\n" +
                "\tu.username,\n" +
                "\tu.unionId unionId,\n" +
                "\tu.unionname,\n" +
                "\tu.sex,\n" +
                "\tar.integral,\n" +
                "\tar.numberOfPeople,\n" +
                "\tar.ranking,\n" +
                "\tar.isTeamPersonal\n" +
                "FROM\n" +
                "\t`activity_results` ar\n" +
                "\tLEFT JOIN `user` u ON ar.userId = u.id $condition\n");
        cnd.and("ar.activityId", "=", activityId);
        cnd.and("ar.eventId", "=", eventId);

        if (isMenWomen != null && isMenWomen == 1) {
            cnd.and("u.sex", "=", "男");
        }
        if (isMenWomen != null && isMenWomen == 2) {
            cnd.and("u.sex", "=", "女");
        }
        cnd.asc("ar.ranking");
        sql.setCondition(cnd);
        return resultsViService.listMap(sql);
    }

    /**
     * 单位成绩录入写入排名
     *
     * @param activityId
     * @param eventId
     * @return
     */
    @At
    @ViReturn
    public Object getUnionData(String activityId, String eventId) {

        // Only rows with isTeamPersonal 2 are returned, in ascending ranking order. There is no
        // join, so unionId is given as stored in the result row.
        Sql sql = Sqls.create("SELECT\n" +
                "\tar.id,\n" +
                "\tar.activityId,\n" +
                "\tar.eventId,\n" +
                "\tar.ranking,\n" +
                "\tar.unionId,\n" +
                "\tar.numberOfPeople,\n" +
                "\tar.integral,\n" +
                "\tar.isTeamPersonal\n" +
                "FROM\n" +
                "\tactivity_results ar\n" +
                "WHERE\n" +
                "\tar.isTeamPersonal = 2\n" +
                "\tAND ar.activityId = @activityId\n" +
                "\tAND ar.eventId = @eventId\n" +
                "\tORDER BY ar.ranking asc\n");

        sql.setParam("activityId", activityId).setParam("eventId", eventId);
        return resultsViService.listMap(sql);
    }
}
