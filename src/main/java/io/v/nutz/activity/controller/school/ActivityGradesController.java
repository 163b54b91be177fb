/*
 * Serves the school activity grades page and its JSON endpoints. data lists activities with one
 * row for each linked event, plus the count of applications for that pair. findUnit and findCyRy
 * narrow down to the units that applied and to their members. The remaining endpoints read and
 * write SchoolAssignGrades rows keyed by activityId and eventId: tdDo also keys by unitId and
 * replaces that set, while grjxDo only appends. findGrUser leaves out users who already hold a
 * grade row for the activity and event.
 */
package io.v.nutz.activity.controller.school;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.activity.models.ActivitySchoolApply;
import io.v.nutz.activity.models.SchoolAssignGrades;
import io.v.nutz.activity.services.ActivitySchoolService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.services.SysUnitService;

import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/activity/school/grades")
public class ActivityGradesController {

    @Inject
    private SysUnitService sysUnitService;
    @Inject
    private ActivitySchoolService activitySchoolService;
    @Inject
    private ViService<ActivitySchoolApply> activitySchoolApplyViService;
    /**
     * Bound by the IOC name SchoolAssignGrades rather than by type; every grade read and write in
     * this controller goes through it.
     */
    @Inject("SchoolAssignGrades")
    private ViService<SchoolAssignGrades> schoolAssignGradesViService;

    @At("")
    @Ok("beetl:platform/activity/school/ActivityGrades.html")
    @RequiresPermissions("activity.school.grades")
    public void index() {
    }

    @At
    @Ok("json")
    @ViReturn
    public Object data(String name, String activityId, String eventId, String jsms, String year, int pageNumber, int pageSize) {
        // The LEFT JOINs keep an activity with no linked events as one row with null event
        // columns, while an activity linked to three events yields three rows. applyNum counts
        // applications per activity and event pair, so on a null-event row eventId = NULL matches
        // nothing and the count is 0.
        Sql sql = Sqls.create("""
                SELECT
                \tschool.id,
                \tschool.planId,
                \tschool.`name`,
                \tschool.address,
                \tase.eventId,
                \tschool.applyStartTime,
                \tschool.applyEndTime,
                \tschool.startTime,
                \tschool.endTime,
                \tschool.unitSponsor,
                \tschool.unitJointly,
                \tschool.gameStyle,
                \tase.awardsMode,
                \tschool.funding,
                \tschool.applyWay,
                \tase.combinationMethod,
                \tschool.personType,
                \tschool.activityLevel,
                \teven.allName,
                \t( SELECT COUNT(1) FROM activity_school_apply WHERE eventId=ase.eventId AND activityId=ase.activityId ) applyNum\s
                FROM
                	activity_school school
                	LEFT JOIN activity_school_event ase ON ase.activityId=school.id
                	LEFT JOIN activity_event even ON even.id = ase.eventId
                	$condition
                """);
        CndPlus cnd = CndPlus.create();
        if (Strings.isNotBlank(name)) {
            cnd.where().andLike("school.name", name);
        }
        if (Strings.isNotBlank(jsms)) {
            cnd.and("school.gameStyle", "=", jsms);
        }
        // Compares the calendar year of startTime, so any activity starting in that year matches,
        // whatever its month.
        cnd.andExcludeEmpty("YEAR(school.startTime)", "=", year);
        if (Strings.isNotBlank(activityId)) {
            cnd.and("school.id", "=", activityId);
        }
        if (Strings.isNotBlank(eventId)) {
            cnd.and("ase.eventId", "=", eventId);
        }
        // Newest start time first; the order travels inside cnd, which fills the $condition
        // placeholder together with the WHERE part.
        cnd.desc("school.startTime");

        sql.setCondition(cnd);
        Pagination pagination = activitySchoolService.listPageMap(pageNumber, pageSize, sql);
        NutMap map = new NutMap();
        map.put("hds", pagination);
        // Units with unitlevel 2 are sent next to the hds page on every call and do not depend on
        // the filters.
        map.put("unit", sysUnitService.query(Cnd.where("unitlevel", "=", "2")));
        return map;
    }

    @At
    @Ok("json")
    public Object findUnit(String id) {
        // GROUP BY unitname gives one row per unit name even when a unit has many applications;
        // apply.id and the other columns then come from one row of that group. Applications
        // without a matching user row fall into a single null-name group.
        Sql sql = Sqls.create("""
                SELECT
                	apply.activityId,
                	apply.unitId,
                	us.unitname,
                	apply.id
                FROM
                	activity_school_apply apply
                	LEFT JOIN `user` us ON apply.unitId = us.unitid
                	WHERE apply.activityId=@id
                GROUP BY
                	us.unitname
                """);
        sql.params().set("id", id);
        return Result.success().addData(activitySchoolApplyViService.list(sql));
    }

    @At
    @Ok("json")
    public Object findCyRy(String unitid, String hdid) {
        // Lists the name and sex of applicants to one activity from one unit whose identity JSON
        // array contains the string '1'. Through the LEFT JOIN, an application with no user row
        // gives null fields.
        Sql sql = Sqls.create("""
                SELECT
                	us.username,
                	us.sex
                FROM
                	activity_school_apply apply
                	LEFT JOIN `user` us ON apply.userId = us.id
                	WHERE JSON_CONTAINS(identity, JSON_Array('1')) AND apply.activityId=@hdid AND apply.unitId=@unitid
                """).setParam("hdid", hdid).setParam("unitid", unitid);
        return Result.success().addData(activitySchoolApplyViService.list(sql));
    }


    @At
    @Ok("json")
    public Object tdDo(@Param("grades") SchoolAssignGrades[] grades, String unitid, String eventId, String activityId) {
        // Deletes every grade for this unit, event and activity before inserting, so the posted
        // array replaces the saved set instead of adding to it.
        schoolAssignGradesViService.clear(Cnd.where("unitId", "=", unitid).and("eventId", "=", eventId).and("activityId", "=", activityId));
        schoolAssignGradesViService.insert(grades);
        return Result.success();
    }

    @At
    @Ok("json")
    public Object findGrUser(String id, String eventId, @Param("searchKeyword") String searchKeyword, @Param("unit") String unit, @Param("pageNumber") int pageNumber, @Param("pageSize") int pageSize) {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("""
                SELECT
                	us.unitname,
                	apply.*
                FROM
                	activity_school_apply apply
                	LEFT JOIN `user` us ON apply.userId = us.id $condition
                """);
        Vi.cndPlus(cnd, "apply.activityId", "=", id);
        Vi.cndPlus(cnd, "apply.eventId", "=", eventId);
        Vi.cndPlus(cnd, "apply.unitId", "=", unit);
        // Users who already hold a grade for this activity and event are excluded. The IS NOT null
        // filter keeps null userIds out of the NOT IN list, since a single NULL in it would make
        // the condition match no row.
        Vi.cndPlus(cnd, "apply.userId", "NOT IN", schoolAssignGradesViService.query(Cnd.where("activityId", "=", id).and("eventId", "=", eventId).and("userId", "IS NOT", null))
                .stream().map(SchoolAssignGrades::getUserId).collect(Collectors.toList()));
        if (Strings.isNotBlank(searchKeyword)) {
            // The keyword matches username or loginname; grouping the two ORs before the AND keeps
            // them from loosening the activity, event and unit filters.
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.orLike("us.username",searchKeyword);
            group.orLike("us.loginname",searchKeyword);
            cnd.and(group);
        }
        sql.setCondition(cnd);
        return Result.success().addData(schoolAssignGradesViService.listPage(pageNumber, pageSize,sql));
    }

    @At
    @Ok("json")
    public Object findSaveCj(String id, String eventId){
        // Returns every grade row of the activity and event, whether or not it carries a user or
        // unit.
        return Result.success().addData(schoolAssignGradesViService.query(Cnd.where("activityId","=",id).and("eventId","=",eventId)));
    }

    @At
    @Ok("json")
    public Object findGrCj(String id, String eventId){
        // Same filter as findSaveCj: all grade rows of the activity and event.
        return Result.success().addData(schoolAssignGradesViService.query(Cnd.where("activityId","=",id).and("eventId","=",eventId)));
    }

    @At
    @Ok("json")
    public Object grjxDo(@Param("grades") SchoolAssignGrades[] grades, String unitid, String eventId){
        // Adds the posted rows as they are; nothing is cleared first, unlike tdDo, so repeated
        // calls add more rows.
        schoolAssignGradesViService.insert(grades);
        return Result.success();
    }
}
