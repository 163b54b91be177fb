/*
 * Serves a results page and two JSON endpoints for school activity competitions. getPrizes runs
 * one joined query over school events, events, results and users, filtered by activity, year and
 * union. It then splits the rows into team, men's and women's buckets, each keyed by event name.
 * summary walks every union and runs one count query per rank from 1 to 8, building a row of
 * per-rank counts plus a total for each union.
 */
package io.v.nutz.activity.controller.school;

import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityResults;
import io.v.nutz.activity.models.ActivitySchoolEvent;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.services.SysUnionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@SuppressWarnings("all")
@IocBean
@Ok("json:full")
@At("/platform/activity/prize/list")
@RequiresAuthentication
public class ActivityPrizeListController {

	@Inject
	private SysUnionService sysUnionService;

	// 比赛
	@Inject("ActivitySchoolEvent")
	private ViService<ActivitySchoolEvent> eventViService;
	// 比赛结果
	@Inject("ActivityResults")
	private ViService<ActivityResults> resultsViService;

	/**
	 * Renders the Beetl page and needs the activity.prize.list permission, while the other
	 * endpoints only need the class-level authentication.
	 */
	@At("")
	@Ok("beetl:platform/activity/school/ActivityPrize.html")
	@RequiresPermissions(value = { "activity.prize.list", })
	public void index() {

	}

	private static NutMap emptyMap = NutMap.NEW();

	/**
	 * 详情
	 */
	@At
	@ViReturn
	public Object getPrizes(Integer year,String activityId, String unionId) {
		Dao dao = resultsViService.dao();
		// xmlx is the last four characters of the event name and xblx the first two; the grouping
		// below depends on those substrings, so a name ending in "(团体)" gets xmlx "(团体)".
		// $condition is replaced by the Cnd built next, including its ordering.
		Sql sql = Sqls.create("SELECT\n" + "acr.activityId,\n" + "ace.allName,\n" + "acr.userId,\n"
				+ "acr.ranking,\n" + "acr.numberOfPeople,\n" + "ace.isMenWomen,\n" + "acs.`name` as activityName,\n"
				+ "u.username,\n" + "RIGHT(ace.allName,4) xmlx,\n" + "LEFT(ace.allName,2) xblx\n"
				+ "FROM activity_school_event acse\n" + "left join activity_school acs on acs.id = acse.activityId\n"
				+ "left join activity_event ace on ace.id = acse.eventId\n"
				+ "left join activity_results acr on acr.eventId = acse.eventId\n"
				+ "left join sys_user u on u.id = acr.userId\n" + "$condition\n");
		Cnd cnd = Cnd.NEW();
		cnd.and("acr.activityId", "=", activityId);
		cnd.and("YEAR(acs.applyStartTime)", "=", year);
		cnd.and("acr.unionId", "=", unionId);
		// Sorting by event name then ranking keeps each grouped list in rank order, because
		// groupingBy preserves encounter order.
		cnd.asc("ace.allName").asc("acr.ranking");
		sql.setCondition(cnd);
		// The maps callback makes getList return each row as a NutMap keyed by column label, such
		// as xmlx or allName.
		sql.setCallback(Sqls.callback.maps());
		dao.execute(sql);
		List<NutMap> allList = sql.getList(NutMap.class);
		if (Lang.isEmpty(allList)) {
			// With no rows, all four keys still appear, each pointing to the same empty map.
			return Map.of("团体项目", emptyMap, "男子项目", emptyMap, "女子项目", emptyMap, "其他", emptyMap);
		}
		Map maleMap = NutMap.NEW();
		Map femaleMap = NutMap.NEW();
		Map teamMap = NutMap.NEW();
		Map otherMap = NutMap.NEW();
		// 按 xmlx (项目名称末尾的类型, 如 "(团体)") 分组
		Map<String, List<NutMap>> xmlxList = allList.stream().collect(Collectors.groupingBy(v -> v.getString("xmlx", "")));
		// Only the "(团体)" and "(单项)" groups are read; rows with any other xmlx are left out of the
		// result.
		if (Lang.isNotEmpty(xmlxList.get("(团体)"))) {
			teamMap = xmlxList.get("(团体)").stream().collect(Collectors.groupingBy(v -> v.getString("allName")));
		}
		// Single-event rows are split by the xblx prefix; the anyMatch check leaves maleMap as its
		// empty default when there is no men's row.
		if (Lang.isNotEmpty(xmlxList.get("(单项)"))
				&& xmlxList.get("(单项)").stream().anyMatch(v -> v.getString("xblx").equals("男子"))) {
			maleMap = xmlxList.get("(单项)").stream().filter(v -> v.getString("xblx").equals("男子"))
					.collect(Collectors.groupingBy(h -> h.getString("allName")));
		}
		if (Lang.isNotEmpty(xmlxList.get("(单项)"))
				&& xmlxList.get("(单项)").stream().anyMatch(v -> v.getString("xblx").equals("女子"))) {
			femaleMap = xmlxList.get("(单项)").stream().filter(v -> v.getString("xblx").equals("女子"))
					.collect(Collectors.groupingBy(h -> h.getString("allName")));
		}
		// Each bucket maps an event's full name to its result rows; 其他 is always the empty map
		// created above.
		return Map.of("团体项目", teamMap, "男子项目", maleMap, "女子项目", femaleMap, "其他", otherMap);
	}


	@SuppressWarnings("all")
	@At
	@ViReturn
	public Object summary(String activityId) {
		NutMap map = new NutMap();
		List<NutMap> result = new ArrayList<>();
		// One row is built per union, so the number of queries is the union count times eight.
		List<Sys_union> query = sysUnionService.query();

		for (Sys_union sys_union : query) {
			NutMap nutMap = new NutMap();

			int totalPeople = 0;
			nutMap.setv("unionname", sys_union.getUnionname());
			for (int i = 1; i <= 8; i++) {
				// num counts rows with isTeamPersonal = 1 at this rank, and numberOfPeople sums
				// that column over type 1 and 2 rows. For example, two individual rows with
				// numberOfPeople 0 plus one team row with 4 give 2 + 4 = 6.
				Sql sql = Sqls.create("SELECT\n" + "	IFNULL((\n" + "		SELECT\n" + "			COUNT( 1 )\n"
						+ "		FROM\n" + "			activity_results ar1\n" + "		WHERE\n"
						+ "			ar1.activityId = ar2.activityId\n" + "			AND ar1.ranking = ar2.ranking\n"
						+ "			AND ar1.isTeamPersonal = 1\n" + "			AND ar1.unionId = ar2.unionId\n"
						+ "			),\n" + "		0\n" + "	) num,\n"
						+ "	IFNULL( SUM( numberOfPeople ), 0 ) numberOfPeople\n" + "FROM\n"
						+ "	activity_results ar2 $condition\n");
				CndPlus cnd = new CndPlus();
				cnd.and("ar2.activityId", "=", activityId);
				cnd.and("ar2.ranking", "=", i);
				cnd.and("ar2.unionId", "=", sys_union.getId());
				cnd.and("ar2.isTeamPersonal", "in", "1,2");
				sql.setCondition(cnd);
				int number = 0;
				List<Record> list = resultsViService.list(sql);
				if (list.size() > 0) {
					// An aggregate without GROUP BY always returns one row, and IFNULL turns the
					// no-match case into 0 + 0.
					number = list.get(0).getInt("num") + list.get(0).getInt("numberOfPeople");
				}
				totalPeople += number;
				// Rank 5 is stored under "fives", so the client must read that key.
				if (i == 1) {
					nutMap.setv("one", number);
				} else if (i == 2) {
					nutMap.setv("two", number);
				} else if (i == 3) {
					nutMap.setv("three", number);
				} else if (i == 4) {
					nutMap.setv("four", number);
				} else if (i == 5) {
					nutMap.setv("fives", number);
				} else if (i == 6) {
					nutMap.setv("six", number);
				} else if (i == 7) {
					nutMap.setv("seven", number);
				} else if (i == 8) {
					nutMap.setv("eight", number);
				}
			}
			nutMap.setv("totalPeople", totalPeople);
			result.add(nutMap);
		}
		map.put("score", result);
		return Result.success().addData(map);
	}

	/**
	 * Has the same eight rank keys that summary writes into each union's map.
	 */
	@Data
	private class Ranking {
		private int one;
		private int two;
		private int three;
		private int four;
		private int fives;
		private int six;
		private int seven;
		private int eight;

		public Ranking() {
		}
	}
}
