/*
 * Manages school activities. pageData lists them with their application count, filtered by phase,
 * role scope and form fields. doAdd, doEdit and doDelete write through ActivitySchoolService.
 * doAdd also creates an ActivityUnion for each enabled basic union and a matching ActivityTissue
 * record, and after an add or edit the ActivitySchoolEvent rows whose eventId is 'allItems' or
 * null are deleted. The other endpoints return an activity with its events, list event names that
 * have applications, copy age limits from ActivityEvent onto linked events, and count users per
 * union.
 */
package io.v.nutz.activity.controller.school;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.activity.models.ActivityBasicUnion;
import io.v.nutz.activity.models.ActivityBasicUnit;
import io.v.nutz.activity.models.ActivityEvent;
import io.v.nutz.activity.models.ActivitySchool;
import io.v.nutz.activity.models.ActivitySchoolEvent;
import io.v.nutz.activity.models.ActivityTissue;
import io.v.nutz.activity.models.ActivityUnion;
import io.v.nutz.activity.services.ActivitySchoolService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.result.Result;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.util.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.lang.Strings;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/activity/school/info/mange")
@RequiresAuthentication
public class ActivityInfoManageController {

    @Inject
    private ActivitySchoolService activitySchoolService;
    /**
     * Instance used only for getMangeClubStr; getUnionId is called statically on Vi.
     */
    @Inject
    private Vi vi;

    @Inject("ActivitySchoolEvent")
    private ViService<ActivitySchoolEvent> activitySchoolEventService;

    @Inject("ActivityEvent")
    private ViService<ActivityEvent> activityEventViService;

    @At("")
    @Ok("beetl:platform/activity/school/ActivityManage.html")
    @RequiresPermissions("activity.school.info")
    public void index() {
    }


    @At
    @ViReturn
    public Object pageData(PageForm page, Integer year, String name, String gameStyle, String query, String activityId, String activityLevel) {
        CndPlus cnd = CndPlus.create();
        // applyNum counts all applications of the activity across its events. The LEFT JOINs keep
        // activities with no level setting, union or club, with nulls for those names.
        Sql sql = Sqls.create("""
                SELECT
                	cl.`name` clubName,
                	un.unionname,
                    ba.`name` activityLevelName,
                    school.id,
                    school.planId,
                    school.name,
                    school.address,
                    school.applyStartTime,
                    school.applyEndTime,
                    school.startTime,
                    school.endTime,
                    school.unitSponsor,
                    school.unitJointly,
                    school.gameStyle,
                    school.funding,
                    school.applyWay,
                    school.personType,
                    school.activityLevel,
                    school.isSave,
                    school.activityGroupId,
                    school.activityCode,
                    school.foundDate,
                    school.applyType,
                	(SELECT COUNT(1) FROM activity_school_apply asa WHERE asa.activityId = school.id) applyNum
                FROM
                    activity_school school
                    LEFT JOIN activity_basic_settings ba ON ba.`code` = school.activityLevel
                    LEFT JOIN sys_union un ON un.id = school.belongUnionId
                    LEFT JOIN sys_club cl ON cl.id = school.belongClubId
                	$condition
                """);
        // query picks a phase against the database's now(): one means inside the apply window, two
        // means applications closed but not started, three means running, four means ended, and
        // any other value adds no time filter. The comparisons are strict, so a row exactly at a
        // boundary time matches no phase.
        if ("one".equals(query)) {
            cnd.and(new Static("now() >  school.applyStartTime and  now() <  school.applyEndTime"));
        } else if ("two".equals(query)) {
            cnd.and(new Static("now() >  school.applyEndTime and  now() <  school.startTime"));
        } else if ("three".equals(query)) {
            cnd.and(new Static("now() >  school.startTime and  now() <  school.endTime"));
        } else if ("four".equals(query)) {
            cnd.and(new Static("now() >  school.endTime"));
        }
        // Users with sysadmin or A06 see every activity. Otherwise H04 limits the list to the
        // user's union and H02 to the clubs from getMangeClubStr, and a user with both roles gets
        // both conditions ANDed. A user with none of these roles gets no scope condition at all.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
            if (ShiroUtil.hasRole("H04")) {
                cnd.and("school.belongUnionId", "=", Vi.getUnionId());
            }
            if (ShiroUtil.hasRole("H02")) {
                cnd.and("school.belongClubId", "in", vi.getMangeClubStr());
            }
        }
        if (Strings.isNotBlank(name)) {
            cnd.where().andLike("school.name", name);
        }
        cnd.andExcludeEmpty("school.activityLevel", "=", activityLevel);
        cnd.andExcludeEmpty("school.gameStyle", "=", gameStyle);
        // The year here is that of applyStartTime, whereas the grades page filters on startTime.
        cnd.andExcludeEmpty("YEAR(school.applyStartTime)", "=", year);
        cnd.andExcludeEmpty("school.id", "=", activityId);
        cnd.desc("school.startTime");

        sql.setCondition(cnd);
        return activitySchoolService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    @At
    @ViReturn
    public Object doAdd(@Param("data") ActivitySchool activitySchool, @Param("events") ActivitySchoolEvent[] events) {
        // Enabled unions are read before the activity is saved; each one later gets an
        // ActivityUnion row linking its name to the new id.
        List<ActivityBasicUnion> activityBasicUnions = activitySchoolService.dao().query(ActivityBasicUnion.class, Cnd.where("isEnable", "=", true));
        ActivityBasicUnit activityBasicUnit = activitySchoolService.dao().fetch(ActivityBasicUnit.class, Cnd.where("id", "=", ShiroUtil.getUnitId()));
        // For level 40002 the union comes from the current user's unit row, so that row must exist
        // or getUnionid is called on null.
        if (activitySchool.getActivityLevel() == 40002) {
            activitySchool.setBelongUnionId(activityBasicUnit.getUnionid());
        }
        activitySchool.setFoundDate(DateUtil.getDate());
        // The service persists the activity and its events and returns the id that the
        // ActivityUnion rows point to.
        String id = activitySchoolService.doAdd(activitySchool, events);
        activityBasicUnions.forEach(v -> {
            ActivityUnion activityUnion = new ActivityUnion();
            activityUnion.setActivityId(id);
            activityUnion.setUnionname(v.getUnionname());
            activitySchoolService.insert(activityUnion);
        });
        List<Sys_file> image = activitySchool.getImage();
        // Mirrors the activity into an ActivityTissue record: name, code, times, address and club
        // are copied, type takes the activity level, and the current user is recorded.
        ActivityTissue activityTissue = new ActivityTissue();
        activityTissue.setApplyTime(DateUtil.getDate());
        activityTissue.setType(activitySchool.getActivityLevel());
        activityTissue.setProjectTypeCode("50004");
        activityTissue.setActivityCode(activitySchool.getActivityCode());
        activityTissue.setName(activitySchool.getName());
        activityTissue.setUserId(ShiroUtil.getUserId());
        if (activitySchool.getActivityLevel() == 40002) {
            activitySchool.setBelongUnionId(activityBasicUnit.getUnionid());
        }
        activityTissue.setState(3);
        activityTissue.setClubId(activitySchool.getBelongClubId());
        activityTissue.setAddress(activitySchool.getAddress());
        activityTissue.setApplyStartTime(activitySchool.getApplyStartTime());
        activityTissue.setApplyEndTime(activitySchool.getApplyEndTime());
        activityTissue.setStartTime(activitySchool.getStartTime());
        activityTissue.setEndTime(activitySchool.getEndTime());
        // The cover is the id of the first attached file; with no images it stays unset.
        if (image != null && !image.isEmpty()) {
            activityTissue.setCover(image.get(0).getId());
        }
        activitySchoolService.insert(activityTissue);
        // After the insert, the tissue row's id is overwritten with activitySchool.getId(), so
        // both records share one id. This step must follow the insert, because its condition uses
        // the id the insert assigned.
        activitySchoolService.update("activity_tissue", Chain.make("id", activitySchool.getId()), Cnd.where("id", "=", activityTissue.getId()));
        // These deletes match on eventId alone, so they remove 'allItems' and null-event rows of
        // every activity, not only this one.
        activitySchoolEventService.clear(Cnd.where("eventId", "=", "allItems"));
        activitySchoolEventService.clear(Cnd.where("eventId", "IS", null));
        return id;
    }

    @At
    @ViReturn
    public Object doEdit(@Param("data") ActivitySchool activitySchool, @Param("events") ActivitySchoolEvent[] events) {
        // The stored record is read before the update so that its old applyEndTime can be passed
        // to the service along with the new data.
        ActivitySchool school = activitySchoolService.fetch(activitySchool.getId());
        if (school.getActivityLevel() == 40002) {
            school.setBelongUnionId(Vi.getUnionId());
        }
        activitySchoolService.doEdit(activitySchool, events, school.getApplyEndTime());
        activitySchoolEventService.clear(Cnd.where("eventId", "=", "allItems"));
        activitySchoolEventService.clear(Cnd.where("eventId", "IS", null));
        return null;
    }

    @At
    @ViReturn
    public Object doDelete(String id) {
        activitySchoolService.doDelete(id);
        return null;
    }


    @At
    @ViReturn
    public Object findOne(String id) {
        // The activity row is read as a NutMap; its linked events, each with the projectType from
        // activity_event, are attached under schoolEvents.
        NutMap nutMap = activitySchoolService.fetch(
                Sqls.create("SELECT * FROM `activity_school` WHERE id = @id")
                        .setParam("id", id)
        );
        Sql sql = Sqls.create("""
                SELECT
                	ase.*,
                	ae.projectType
                FROM
                	activity_school_event ase
                	LEFT JOIN activity_event ae ON ae.id = ase.eventId
                WHERE
                	ase.activityId = @activityId
                """).setParam("activityId", id);
        nutMap.setv("schoolEvents", activitySchoolEventService.listMap(sql));
        return nutMap;
    }

    @At
    @ViReturn
    public Object getEventData(String id) {
        return activityEventViService.fetch(id);
    }

    @At
    @ViReturn
    public Object getEventApply(String activityId, String[] eventId) {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("""
                SELECT
                	ev.allName
                FROM
                	activity_school_apply asa LEFT JOIN activity_event ev ON ev.id=asa.eventId
                $condition
                """);
        cnd.and("asa.activityId", "=", activityId);
        // Returns the names of the requested events that have at least one application in this
        // activity; grouping by allName merges events that share a name.
        cnd.and("asa.eventId", "in", eventId);
        cnd.groupBy("ev.allName");
        sql.setCondition(cnd);
        return activityEventViService.list(sql);
    }

    @At
    @ViReturn
    public Object doAssignmentDate(String[] eventIds, ActivitySchoolEvent[] events) {
        // For each posted event other than 'allItems', the age date range is copied from its
        // ActivityEvent and saved with updateIgnoreNull, so fields left null in the request keep
        // their stored values. The returned events carry the copied dates.
        for (ActivitySchoolEvent event : events) {
            ActivityEvent activityEvent = activityEventViService.fetch(event.getEventId());
            if (!event.getEventId().equals("allItems")) {
                event.setStartAgeDate(activityEvent.getStartAgeDate());
                event.setEndAgeDate(activityEvent.getEndAgeDate());
                activitySchoolEventService.updateIgnoreNull(event);
            }
        }
        return Result.success(events);
    }

    @At
    @ViReturn
    public Object getUnionLimit(@Param("activityScopeId") String activityScopeId) {
        // Returns one row per union, ordered by unioncode. teacherCount counts the users in that
        // union, and ratio and limitCount come back as NULL columns.
        Sql sql = Sqls.create("""
                SELECT
                	gh.id,
                	gh.unionname,
                	gh.unioncode,
                	(select count(1) from `user` where unionid = gh.id $cnd) as teacherCount,
                	NULL as ratio,
                	NULL as limitCount
                FROM
                	sys_union gh
                	order by gh.unioncode
                """);
        // With a scope id, the count covers only users listed in activity_user_scope for that
        // groupId; the value passes through Sqls.escapeSqlFieldValue before it is spliced into the
        // text.
        if (StrUtil.isNotBlank(activityScopeId)) {
            sql.setVar("cnd", "AND id in (select userId from activity_user_scope where groupId = '" + Sqls.escapeSqlFieldValue(activityScopeId) + "')");
        }
        return activitySchoolEventService.listMap(sql);
    }
}
