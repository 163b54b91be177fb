/*
 * Handles the add, edit, delete and paged search of activity events and serves option lists taken
 * from the activity basic settings rows. Each option list returns the children of one settings
 * row, either one of three fixed parent ids or an id the client passes. pageData joins each event
 * to the settings rows its category, distance, sport and exercise type point to, so names can be
 * shown and sorted. It also filters by a set of numeric flags posted in isMenWomen.
 */
package io.v.nutz.activity.controller.basic;

import io.v.nutz.activity.models.ActivityBasicSettings;
import io.v.nutz.activity.models.ActivityEvent;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;

import java.util.Arrays;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * @ClassName: ActivityEventController
 * @Description: 活动项目管理
 */
@IocBean
@Ok("json:full")
@At("/platform/activity/basic/event")
@RequiresAuthentication
public class ActivityEventController {
	/**
	 * These fixed ids are settings rows whose children supply the option lists below.
	 */
	public static final String EXERCISE_TYPE = "f708d6343c9542b791d32532f860d120";

	public static final String COMPETITION_CATEGORY = "60f9c36cadce493494a2373cc64d216f";

	public static final String DISTANCE = "d6d9196e87184729abd0dca1bd5df984";

	@Inject("ActivityEvent")
	private ViService<ActivityEvent> activityEventViService;

	@Inject("ActivityBasicSettings")
	private ViService<ActivityBasicSettings> basicSettingsViService;

	@At("")
	@Ok("beetl:platform/activity/basic/ActivityEvent.html")
	@RequiresPermissions("activity.basic.event")
	public void index(){
	}

	@At
	@ViReturn
	public Object focusGroup() {
		// Category options are sorted by code, exercise types are not sorted, and distances are
		// sorted by name.
		return basicSettingsViService.query(
				Cnd.where("parentId", "=", COMPETITION_CATEGORY).asc("code"));
	}

	@At
	@ViReturn
	public Object exerciseType() {
		return basicSettingsViService.query(Cnd.where("parentId", "=", EXERCISE_TYPE));
	}

	@At
	@ViReturn
	public Object focusDistance() {
		return basicSettingsViService.query(
				Cnd.where("parentId", "=", DISTANCE).asc("name"));
	}

	@At
	@ViReturn
	public Object changeExercise_typeList(String exerciseType) {
		// Returns the children of whichever settings row is given, so a chosen exercise type can
		// load its own sub-options.
		return basicSettingsViService.query(Cnd.where("parentId", "=", exerciseType));
	}

	@At
	@ViReturn
	public Object pageData(PageForm page,String group,String events,String[] isMenWomen,String activityId) {
		Sql sql = Sqls.create("""
				SELECT
					even.*,
					ba.`name` baname,
					di.`name` diname,
					sp.`name` spname,
					exe.`name` exename
				FROM
					activity_event even
					LEFT JOIN activity_school_event ase ON ase.eventId = even.id
					LEFT JOIN activity_basic_settings ba ON even.competitionCategory = ba.id
					LEFT JOIN activity_basic_settings di ON even.distance = di.id
					LEFT JOIN activity_basic_settings sp ON even.sports = sp.id
					LEFT JOIN activity_basic_settings exe ON even.exerciseType = exe.id $condition
				""");
		Cnd cnd = CndPlus.create();
		SqlExpressionGroup menWomenGroup = new SqlExpressionGroup(), projectTypeGroup = new SqlExpressionGroup();
		// A missing flag array counts as no flags, so no men/women or project type filter is
		// added.
		if(isMenWomen == null){
			isMenWomen = new String[0];
		}
		// Flags "2" and "3" select isMenWomen 1 or 2 and are OR'd in one group; "4" and "5" select
		// projectType 1 or 2 in a second group; the groups are AND'd. For example, {"2","5"} gives
		// isMenWomen = 1 AND projectType = 2.
		if(Arrays.stream(isMenWomen).anyMatch(a->a.equals("2"))){
			menWomenGroup.and("even.isMenWomen","=",1);
		}
		if(Arrays.stream(isMenWomen).anyMatch(a->a.equals("3"))){
			menWomenGroup.or("even.isMenWomen","=",2);
		}
		if(Arrays.stream(isMenWomen).anyMatch(a->a.equals("4"))){
			projectTypeGroup.and("even.projectType","=",1);
		}
		if(Arrays.stream(isMenWomen).anyMatch(a->a.equals("5"))){
			projectTypeGroup.or("even.projectType","=",2);
		}
		// Empty groups are skipped so no empty expression goes into the WHERE clause.
		if(menWomenGroup.getExps().size() > 0){
			cnd.and(menWomenGroup);
		}
		if(projectTypeGroup.getExps().size() > 0){
			cnd.and(projectTypeGroup);
		}
		// Grouping by event id keeps one row per event, since the join to activity_school_event
		// can give one row per school link.
		cnd.groupBy("even.id");
		cnd.andEX("even.competitionCategory", "=",group);
		cnd.andEX("exe.id", "=",events);
		cnd.andEX("ase.activityId", "=",activityId);
		cnd.desc("projectCode");
		cnd.asc("projectType");
		cnd.desc("baname");
		cnd.asc("isMenWomen");
		sql.setCondition(cnd);
		// Returns a map-based page using the page number and size from the form.
		return activityEventViService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
	}

	@At
	@ViReturn
	public Object doAdd(ActivityEvent activityEvent) {
		// New events are always stored as enabled, whatever the client sent.
		activityEvent.setWhetherEnable(true);
		activityEventViService.insert(activityEvent);
		return null;
	}

	@At
	@ViReturn
	public Object doEdit(ActivityEvent activityEvent) {
		activityEventViService.updateIgnoreNull(activityEvent);
		return null;
	}

	@At
	@ViReturn
	public Object doDelete(String id) {
		activityEventViService.delete(id);
		return null;
	}

	@At
	@ViReturn
	public Object doAssignmentDate(String[] eventIds, String startAgeDate, String endAgeDate) {
		// Each event is updated by its own statement, and the two dates are stored as the strings
		// received.
		for (String eventId : eventIds) {
			activityEventViService.update(Chain.make("startAgeDate", startAgeDate).add("endAgeDate", endAgeDate), Cnd.where("id", "=", eventId));
		}
		return null;
	}

	@At
	@ViReturn
	public Object getProjectCodeIsExist(String projectCode) {
		// Returns the event with this project code, or null if there is none, so the client can
		// tell whether the code is taken.
		return activityEventViService.fetch(Cnd.where("projectCode", "=", projectCode));
	}

}
