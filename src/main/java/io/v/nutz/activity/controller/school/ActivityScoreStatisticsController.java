/*
 * Serves score statistics for school sports activities. It builds per-union point tables by sex or
 * event kind, top-eight listings, and yearly totals across activities, and exports them to Word
 * and Excel. Most statistics start from the union list and the activity's events, then sum results
 * from activity_results for each union, building one NutMap row per union keyed by event or
 * activity name. Group events (isInterest) count at half their points in every union total except
 * getAnnualResults, which sums them in full. The JSON endpoints return label lists plus rows,
 * while the export endpoints render straight into the servlet response stream.
 */
package io.v.nutz.activity.controller.school;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.wizzer.framework.base.Result;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.activity.models.ActivityResults;
import io.v.nutz.activity.models.ActivitySchool;
import io.v.nutz.activity.models.ActivitySchoolEvent;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.services.SysUnionService;
import io.v.nutz.util.ViTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/activity/score/statistics")
@RequiresAuthentication
public class ActivityScoreStatisticsController {


    /**
     * Supplies the full union list that each statistic iterates over, and the Dao used directly by
     * the yearly statistics.
     */
    @Inject
    private SysUnionService sysUnionService;
    /**
     * Runs the event-list queries whose rows become the columns of each statistic.
     */
    @Inject("ActivitySchoolEvent")
    private ViService<ActivitySchoolEvent> eventViService;
    /**
     * Runs the summing and ranking queries against activity_results.
     */
    @Inject("ActivityResults")
    private ViService<ActivityResults> resultsViService;
    /**
     * Looks up activities by year; doExcelCj also sends its export query through it.
     */
    @Inject("ActivitySchool")
    private ViService<ActivitySchool> schoolViService;

    /**
     * Renders the statistics page; only this route also needs the activity.score.statistics
     * permission.
     */
    @At("")
    @Ok("beetl:platform/activity/school/ScoreStatistics.html")
    @RequiresPermissions("activity.score.statistics")
    public void index() {
    }


    /**
     * 男/女 子积分统计
     *
     * @param activityId 活动id
     * @param sex        性别 男/女
     * @param awardsMode 项目类型(男子/团体 1 女子/团体 2 群体 3 鲍园 4)
     */
    @At
    @ViReturn()
    public Object isMaleFemale(String activityId, String sex, Integer awardsMode) {
        NutMap map = new NutMap();
        List<NutMap> result = new ArrayList<>();
        //获取所有部门工会
        List<Sys_union> query = sysUnionService.query();
        // 获取项目名称
        CndPlus cndX = new CndPlus();
        // Lists the activity's events with their group name (baname), project type and full name;
        // label is the column title and eventId feeds the per-union sums below.
        Sql sqlX = Sqls.create("""
                SELECT
                	ev.id,
                	ev.eventId,
                	ba.`name` baname,
                	eve.projectType awardsMode,
                	eve.allName label,
                	eve.isMenWomen
                FROM
                	activity_school_event ev
                	LEFT JOIN activity_event eve ON ev.eventId = eve.id
                	LEFT JOIN activity_basic_settings ba ON eve.competitionCategory = ba.id $condition
                """);
        cndX.and("ev.activityId", "=", activityId);
        // Modes 1 and 2 keep only non-group events of that project type for the given sex; any sex
        // value other than 男 maps to isMenWomen 2.
        if (awardsMode < 3) {
            cndX.and("eve.projectType", "=", awardsMode);
            cndX.and("eve.isInterest", "=", false);
            cndX.and("eve.isMenWomen", "=", sex.equals("男") ? 1 : 2);
        }
        // Mode 3 takes every group event, and the sex argument plays no part in it.
        if (awardsMode == 3) {
            //群体
            cndX.and("eve.isInterest", "=", true);
        }
        // Mode 4 keeps events of the given sex plus those with no sex set; Cnd.exps groups the two
        // tests so the OR stays inside one bracket.
        if (awardsMode == 4) {
            //北校园
            cndX.and(Cnd.exps("eve.isMenWomen", "=", sex.equals("男") ? 1 : 2).or("eve.isMenWomen", "is", null));
        }
        // Static text is appended to the condition as is, so 1=1 closes the WHERE before the ORDER
        // BY; the CASE sorts groups 甲组 to 团体 as 1 to 5, and any other name gets NULL, which MySQL
        // sorts first.
        cndX.and(new Static("1=1 order by case ba.`name` when '甲组' then 1 when '乙组' then 2 when '丙组' then 3 when '丁组' then 4 when '团体' then 5 end"));
        sqlX.setCondition(cndX);
        // The same event list serves every union, so each union row gets the same set of event
        // keys.
        List<Record> eventList = eventViService.list(sqlX);
        // One SUM query per union and event: 4 unions and 6 events issue 24 queries.
        for (Sys_union sys_union : query) {
            //查询项目
            NutMap nutMap = new NutMap();
            double totalScore = 0.00;
            nutMap.setv("unionname", sys_union.getUnionname());
            for (Record event : eventList) {
                //部门工会结果表
                Sql sqlC = Sqls.create("""
                        SELECT
                          IF ( sum( integral ) IS NULL, 0, sum( integral )) AS integral,
                          ev.allName,ev.projectType,abs.`name` AS zb,ev.isInterest
                        FROM
                        	activity_results ar
                        	LEFT JOIN activity_event ev ON ar.eventId = ev.id
                        	LEFT JOIN activity_basic_settings abs ON abs.id=ev.competitionCategory $condition
                        """);
                // The filters repeat the event-list filters per mode; for modes 1 and 2 they apply
                // only when the event's projectType equals the requested mode.
                CndPlus cndC = new CndPlus();
                //个人(男子/女子/团体)
                if (awardsMode == 1 && event.getString("awardsMode").equals("1") || (awardsMode == 2 && event.getString("awardsMode").equals("2"))) {
                    cndC.and("ev.isInterest", "=", false);
                    cndC.and("ev.isMenWomen", "=", sex.equals("男") ? 1 : 2);
                } else if (awardsMode == 3) {
                    //群体
                    cndC.and("ev.isInterest", "=", true);
                } else if (awardsMode == 4) {
                    //北校园
                    cndC.and(Cnd.exps("ev.isMenWomen", "=", sex.equals("男") ? 1 : 2).or("ev.isMenWomen", "is", null));
                }
                // Ties the sum to one event, one union and the activity; an aggregate without
                // GROUP BY yields one row, and the IF turns an empty sum into 0.
                cndC.and("ar.eventId", "=", event.getString("eventid"));
                cndC.and("ar.unionid", "=", sys_union.getId());
                cndC.and("ar.activityId", "=", activityId);
                sqlC.setCondition(cndC);
                Double score = 0.00;
                List<NutMap> list = resultsViService.listMap(sqlC);
                boolean isInterest = list.get(0).getBoolean("isInterest");
                if (list.size() > 0) {
                    score = list.get(0).getDouble("integral");
                }
                // The cell key is the event's allName, so two events with the same name overwrite
                // one cell; group events show half, so 9 points appear as 4.5.
                if (list.get(0).getString("allName") != null) {
                    if (!isInterest) {
                        nutMap.setv(list.get(0).getString("allName"), score);
                    } else {
                        nutMap.setv(list.get(0).getString("allName"), score / 2);
                    }
                }
                //群体项目积分减半后叠加总分
                totalScore += isInterest ? (score / 2) : score;

                // projectType and zb end up holding the values of the last event whose row carries
                // a group name.
                if (list.get(0).getString("zb") != null) {
                    nutMap.setv("projectType", list.get(0).getString("projectType"));
                    nutMap.setv("zb", list.get(0).getString("zb"));
                }
            }
            //添加总分
            nutMap.setv("totalScore", totalScore);
            result.add(nutMap);
        }
        // score holds the union rows and eventList the ordered columns they are shown under.
        map.put("score", result);
        map.put("eventList", eventList);
        return Result.success().addData(map);
    }


    /**
     * 男/女 排名前八
     *
     * @param activityId 活动id
     * @param sex        性别 男/女
     * @param awardsMode 项目类型(男子/团体 1 女子/团体 2 群体 3 鲍园 4)
     */
    @At
    @ViReturn()
    public Object isTopEight(String activityId, String sex, Integer awardsMode) {
        NutMap map = new NutMap();
        List<NutMap> result = new ArrayList<>();
        // 获取项目名称
        CndPlus cndX = new CndPlus();
        // Same event list as isMaleFemale, without isMenWomen in the select.
        Sql sqlX = Sqls.create("""
                SELECT
                	ev.id,
                	ev.eventId,
                	ba.`name` baname,
                	eve.projectType awardsMode,
                	eve.allName label
                FROM
                	activity_school_event ev
                	LEFT JOIN activity_event eve ON ev.eventId = eve.id
                	LEFT JOIN activity_basic_settings ba ON eve.competitionCategory = ba.id $condition
                """);
        cndX.and("ev.activityId", "=", activityId);
        // Mode 1 keeps projectType 1 events not of the opposite sex; != also drops events whose
        // isMenWomen is NULL, since that comparison is unknown in SQL. Every other mode takes all
        // projectType 2 events with no sex filter.
        if (awardsMode == 1) {
            cndX.and("eve.isMenWomen", "!=", sex.equals("男") ? 2 : 1);
            cndX.and("eve.projectType", "=", 1);
        } else {
            cndX.and("eve.projectType", "=", 2);
        }
        cndX.and(new Static("1=1 order by case ba.`name` when '甲组' then 1 when '乙组' then 2 when '丙组' then 3 when '丁组' then 4 when '团体' then 5 end"));
        sqlX.setCondition(cndX);
        List<Record> eventList = eventViService.list(sqlX);
        Sql sqlC = Sqls.create("");
        CndPlus cndC = new CndPlus();
        // Mode 1 lists individual results, naming each person as name(union) through the apply row
        // of the same activity.
        if (awardsMode == 1) {
            sqlC = Sqls.create("""
                    SELECT
                    	CONCAT( apply.username, '(', apply.activityUnionName, ')' ) username,
                    	ar.integral,
                    	ar.ranking,
                    	eve.allName
                    FROM
                    	activity_results ar
                    	LEFT JOIN activity_event eve ON ar.eventId = eve.id
                    	LEFT JOIN activity_school_apply apply ON apply.userId = ar.userId
                     	AND ar.activityId = apply.activityId $condition
                    """);
            // isTeamPersonal is compared to the mode value itself, and the other branch does the
            // same with its mode.
            cndC.and("ar.isTeamPersonal", "=", awardsMode);
            cndC.and("apply.sex", "=", sex);
            cndC.and("ar.activityId", "=", activityId);
            //查询排名前8
            cndC.and("ar.ranking", "<=", 8);
            //按成绩记录 id 分组
            cndC.groupBy("ar.id");
        } else {
            // Other modes list union results, naming each row after its union.
            sqlC = Sqls.create("""
                    SELECT
                      CONCAT(sun.unionname) username,
                    	eve.allName,ar.ranking
                    FROM
                    	activity_results ar
                    	LEFT JOIN activity_event eve ON ar.eventId = eve.id
                    	LEFT JOIN sys_union sun ON sun.id = ar.unionId $condition
                    """);
            // Ranking 8 or better, so every entry tied at a place is returned.
            cndC.and("ar.isTeamPersonal", "=", awardsMode);
            cndC.and("ar.activityId", "=", activityId);
            //查询排名前8
            cndC.and("ar.ranking", "<=", 8);
        }
        sqlC.setCondition(cndC);
        List<Record> list = resultsViService.list(sqlC);
        // Rows carry allName, the same value as the eventList labels, and come back in no set
        // order.
        map.put("userList", list);
        map.put("eventList", eventList);
        return Result.success().addData(map);
    }

    /**
     * Selects activities whose apply end date falls in the year; getAnnualResults and getYear8
     * select by applyStartTime, so an activity whose apply period crosses a year boundary can land
     * in different years.
     */
    @At
    @ViReturn()
    public Object getActivitys(Integer year) {
        return schoolViService.query(Cnd.where("YEAR(applyEndTime)", "=", year));
    }

    /**
     * 男/女 子积分排名前八
     *
     * @param activityId 活动id
     * @param sex        性别 男/女
     */
    @At
    @ViReturn()
    public Object isScoreTopEight(String activityId, String sex) {
        NutMap map = new NutMap();
        List<NutMap> result = new ArrayList<>();
        // 获取项目名称
        CndPlus cndX = new CndPlus();
        Sql sqlX = Sqls.create("""
                SELECT
                	ev.id,
                	ev.eventId,
                	ba.`name` baname,
                	eve.projectType awardsMode,
                	eve.allName label
                FROM
                	activity_school_event ev
                	LEFT JOIN activity_event eve ON ev.eventId = eve.id
                	LEFT JOIN activity_basic_settings ba ON eve.competitionCategory = ba.id $condition
                """);
        cndX.and("ev.activityId", "=", activityId);
        // Takes events of the given sex plus those with no sex set, in the same group order as
        // above.
        cndX.and(Cnd.exps("eve.isMenWomen", "=", sex.equals("男") ? 1 : 2).or("eve.isMenWomen", "is", null));
        cndX.and(new Static("1=1 order by case ba.`name` when '甲组' then 1 when '乙组' then 2 when '丙组' then 3 when '丁组' then 4 when '团体' then 5 end"));
        sqlX.setCondition(cndX);
        List<Record> eventList = eventViService.list(sqlX);
        //获取所有部门工会
        List<Sys_union> query = sysUnionService.query();
        // Sums each union's points over those events; rows come back in union order, with no
        // sorting or cut to eight.
        for (Sys_union sys_union : query) {
            //查询项目
            NutMap nutMap = new NutMap();
            // Group events add half: 10 points in a sex event and 6 in a group event give 13.
            double totalScore = 0.00;
            nutMap.setv("unionname", sys_union.getUnionname());
            for (Record event : eventList) {
                //部门工会结果表
                Sql sqlC = Sqls.create("""
                        SELECT
                          IF ( sum( integral ) IS NULL, 0, sum( integral )) AS integral,
                          ev.allName,ev.isInterest
                        FROM
                        	activity_results ar
                        	LEFT JOIN activity_event ev ON ar.eventId = ev.id $condition
                        """);
                CndPlus cndC = new CndPlus();
                // Each query sums one union's points in one event; without GROUP BY it returns one
                // row, and the IF turns an empty sum into 0.
                cndC.and(Cnd.exps("ev.isMenWomen", "=", sex.equals("男") ? 1 : 2).or("ev.isMenWomen", "is", null));
                cndC.and("ar.unionid", "=", sys_union.getId());
                cndC.and("ar.eventId", "=", event.getString("eventid"));
                cndC.and("ar.activityId", "=", activityId);
                sqlC.setCondition(cndC);
                Double score = 0.00;
                List<NutMap> list = resultsViService.listMap(sqlC);
                boolean isInterest = list.get(0).getBoolean("isInterest");
                if (list.size() > 0) {
                    score = list.get(0).getDouble("integral");
                }
                //群体项目积分减半后叠加总分
                totalScore += isInterest ? (score / 2) : score;
            }
            //添加总分
            nutMap.setv("totalScore", totalScore);
            result.add(nutMap);
        }

        map.put("score", result);
        return Result.success().addData(map);
    }


    /**
     * 获取年度结果统计
     *
     * @param year 年份
     * @return label:标题，score总分
     */
    @At
    @ViReturn()
    public Object getAnnualResults(Integer year) {
        // One row per union; label gives the column titles in order: 部门工会, each activity name,
        // then 总分.
        ArrayList<Map> resultMap = new ArrayList<>();
        Dao dao = sysUnionService.dao();
        List<Sys_union> unionList = sysUnionService.query();
        // Activities whose apply start date falls in the year; their names become the columns.
        List<ActivitySchool> activitySchoolList = dao.query(ActivitySchool.class, Cnd.where("YEAR(applyStartTime)", "=", year));
        List<String> labelList = activitySchoolList.stream().map(v -> v.getName()).collect(Collectors.toList());
        // Header for the first column; each row copies the union name under this same key.
        labelList.add(0, "部门工会");

        // Each union runs one SUM query per activity, so 5 unions and 3 activities cost 15
        // queries.
        unionList.forEach(u -> {
            // Starts the row from the union's own fields, so it also carries unionname and the
            // other entity properties.
            NutMap unionMap = Lang.obj2nutmap(u);
            // A lambda cannot reassign a local, so the running total lives in an AtomicReference.
            AtomicReference<Double> scoreSum = new AtomicReference<>(0.0);
            activitySchoolList.forEach(x -> {
                // Sums every result of the union in the activity, with no halving of group events,
                // unlike getYear8.
                Sql sql = Sqls.create("""
                        SELECT sum(integral) as sumScore FROM `activity_results` ar
                        where ar.activityId = @activityId and ar.unionId = @unionId
                        """);
                sql.setParam("activityId", x.getId());
                sql.setParam("unionId", u.getId());
                // The map callback turns the single result row into the NutMap that getResult
                // returns.
                sql.setCallback(Sqls.callback.map());
                dao.execute(sql);
                NutMap scoreMap = (NutMap) sql.getResult();
                double score = scoreMap.getDouble("sumScore");
                scoreSum.updateAndGet(v -> v + score);

                // Keyed by activity name, so two activities with the same name share one cell and
                // the later wins, though both add to the total.
                unionMap.put(x.getName(), score);
            });
            unionMap.put("总分", scoreSum.get());
            unionMap.put("部门工会", unionMap.getString("unionname"));
            resultMap.add(unionMap);
        });
        labelList.add("总分");
        // Map.of builds an immutable map.
        return Map.of("label", labelList, "score", resultMap);
    }

    /**
     * 获取男/女子年度结果统计
     *
     * @param isMenWomen 是否为男子 1:男2:女
     * @param year       年份
     * @return label:标题，score总分
     */
    @At
    @ViReturn()
    public Object getYear8(Integer isMenWomen, Integer year) {
        ArrayList<Map> resultMap = new ArrayList<>();
        Dao dao = sysUnionService.dao();
        List<Sys_union> unionList = sysUnionService.query();
        // The year's activity ids and the event ids attached to them let one query fetch all
        // results.
        List<ActivitySchool> activityList = dao.query(ActivitySchool.class, Cnd.where("YEAR(applyStartTime)", "=", year));
        List<String> activityIdList = activityList.stream().map(ActivitySchool::getId).collect(Collectors.toList());
        List<String> activityNameList = activityList.stream().map(ActivitySchool::getName).collect(Collectors.toList());
        List<String> eventIdList = dao.query(ActivitySchoolEvent.class, Cnd.where("activityId", "in", activityIdList))
                .stream().map(v -> v.getEventId()).collect(Collectors.toList());

        activityNameList.add(0, "部门工会");
        // 获取年度项目积分
        Sql sql = Sqls.create("""
                SELECT
                	ae.isMenWomen,
                	ae.isInterest,
                	ar.integral,
                	ar.unionId,
                	ar.activityId
                FROM
                	activity_event ae
                	LEFT JOIN activity_results ar ON ar.eventId = ae.id
                $condition
                """);
        Cnd cnd = Cnd.NEW();
        cnd.and("ae.id", "in", eventIdList);
        // Filtering on ar.activityId also drops events that have no result row in the LEFT JOIN.
        cnd.and("ar.activityId", "in", activityIdList);
        sql.setCondition(cnd);
        sql.setCallback(Sqls.callback.maps());
        dao.execute(sql);
        List<NutMap> list = sql.getList(NutMap.class);

        unionList.forEach(u -> {
            NutMap unionMap = Lang.obj2nutmap(u);
            AtomicReference<Double> scoreSum = new AtomicReference<>(0.0);
            activityList.forEach(a -> {
                // 男/女子总分
                double sexScore = list.stream().filter(x -> x.getString("unionId").equals(u.getId()) && x.getInt("isMenWomen") == isMenWomen && x.getString("activityId").equals(a.getId())).mapToDouble(h -> h.getDouble("integral")).sum();
                // 群体总分而外加的总分
                double qwScore = list.stream().filter(x -> x.getString("unionId").equals(u.getId()) && x.getInt("isInterest") == 1 && x.getString("activityId").equals(a.getId())).mapToDouble(h -> h.getDouble("integral")).sum();
                // Cell value is sex points plus half the group points: 10 and 6 give 13. A row
                // that is both of the sex and a group event counts in both sums.
                scoreSum.updateAndGet(v -> v + (sexScore + qwScore * 0.5));
                // Keyed by activity name, as in getAnnualResults.
                unionMap.put(a.getName(), sexScore + qwScore * 0.5);
            });
            unionMap.put("总分", scoreSum.get());
            unionMap.put("部门工会", unionMap.getString("unionname"));
            resultMap.add(unionMap);
        });
        activityNameList.add("总分");
        return Map.of("label", activityNameList, "score", resultMap);
    }

    /**
     * 导出年度八子积分 word
     *
     * @param isMenWomen 是否为男子 1:男2:女
     * @param year       年份
     */
    @At
    @Ok("void")
    @ViReturn()
    public void doGetYear8(HttpServletResponse response, Integer isMenWomen, Integer year) throws Exception {
        // Builds each union's yearly score, keeps the best eight, and streams a Word file from the
        // GetYear8.docx template.
        List<NutMap> result = new ArrayList<>();
        //获取所有部门工会
        List<Sys_union> unionList = sysUnionService.query();
        unionList.forEach(u -> {
            //查询项目
            NutMap nutMap = new NutMap();
            nutMap.setv("unionname", u.getUnionname());
            double score = 0.00;
            // Two sums per union: pass 1 over events of the given sex, pass 2 over group events at
            // half weight. A fresh Cnd each pass keeps the sex filter out of the second sum.
            for (int pass = 1; pass <= 2; pass++) {
                Sql sql = Sqls.create("""
                            SELECT
                        		SUM( ar.integral ) score
                        	FROM
                        		activity_results ar
                        		LEFT JOIN activity_event eve ON ar.eventId = eve.id
                        		LEFT JOIN activity_school `as` ON `as`.id = ar.activityId
                        	$condition
                        """);
                // Limits results to activities whose apply start date falls in the year.
                Cnd cnd = Cnd.NEW();
                //当前年份活动
                cnd.and("YEAR ( `as`.applyStartTime )", "=", year);
                //获取当前工会积分
                cnd.and("ar.unionId", "=", u.getId());
                //是否男子
                if (pass == 1) {
                    cnd.and("eve.isMenWomen", "=", isMenWomen);
                    sql.setCondition(cnd);
                    List<NutMap> list = resultsViService.listMap(sql);
                    //男子成绩
                    score += list.get(0).getDouble("score");
                } else {
                    //群体成绩
                    cnd.and("eve.isInterest", "=", 1);
                    sql.setCondition(cnd);
                    List<NutMap> list = resultsViService.listMap(sql);
                    // For example, 12 points of the sex plus 8 group points give 16.
                    score += list.get(0).getDouble("score") * 0.5;
                }
            }
            nutMap.setv("score", score);
            result.add(nutMap);
        });
        //获取排名前8
        List<NutMap> scoreList = result.stream().sorted(Comparator.comparing(ActivityScoreStatisticsController::getDouble).reversed()).limit(8).collect(Collectors.toList());

        // The list is sorted by score descending and cut to eight; Stream.sorted is stable, so
        // tied unions keep query order and still get distinct consecutive ranks.
        for (int i = 0; i < scoreList.size(); i++) {
            scoreList.get(i).put("ranking", (i + 1));
        }
        //表格渲染
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        // Binds scoreList to the loop policy so each entry renders as one table row.
        Configure config = Configure.newBuilder().bind("scoreList", policy).build();

        //导出前端
        HashMap<String, Object> map = new HashMap<>();
        map.put("year", year);
        // Stored as a char, not a String; the keys year, sex and scoreList feed the template.
        map.put("sex", isMenWomen == 1 ? '男' : '女');
        map.put("scoreList", scoreList);
        String fileName = "%s年运动会%s子积分表".formatted(year,isMenWomen == 1 ? '男' : '女');
        response.addHeader("Content-Type", "application/octet-stream");
        // The name's UTF-8 bytes are re-read as ISO-8859-1 so each byte passes into the header
        // unchanged, and a client decoding it as UTF-8 sees the original name.
        response.addHeader("Content-Disposition", "attachment; filename=\"" +
                new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
        InputStream inputStream = Thread.currentThread().getContextClassLoader().
                getResourceAsStream("docTemplate/activity/GetYear8.docx");
        assert inputStream != null;
        try (inputStream; XWPFTemplate compile = XWPFTemplate.compile(inputStream, config)) {
            // Renders straight into the response stream, so the headers above must already be set.
            compile.render(map, response.getOutputStream());
        }
    }

    /**
     * Key extractor for the ranking comparators; reads score as a Double.
     */
    public static Double getDouble(NutMap o) {
        return o.getDouble("score");
    }

    /**
     * 导出男/女 子积分表 word
     *
     * @param activityId 活动id
     * @param isMenWomen 是否为男子 1:男2:女
     */
    @At
    @Ok("void")
    @ViReturn
    public void doExport8ByActivity(HttpServletResponse response,String activityId, Integer isMenWomen) throws Exception {
        // Same scoring and ranking as doGetYear8 but for one activity; it renders the same
        // template without a year entry.
        List<NutMap> result = new ArrayList<>();
        //获取所有部门工会
        List<Sys_union> unionList = sysUnionService.query();
        unionList.forEach(u -> {
            //查询项目
            NutMap nutMap = new NutMap();
            nutMap.setv("unionname", u.getUnionname());
            double score = 0.00;
            for (int pass = 1; pass <= 2; pass++) {
                Sql sql = Sqls.create("""
                            SELECT
                        		SUM( ar.integral ) score
                        	FROM
                        		activity_results ar
                        		LEFT JOIN activity_event eve ON ar.eventId = eve.id
                        		LEFT JOIN activity_school `as` ON `as`.id = ar.activityId
                        	$condition
                        """);
                // Filters on the given activity instead of a year.
                Cnd cnd = Cnd.NEW();
                //当前活动
                cnd.and("activityId", "=", activityId);
                //获取当前工会积分
                cnd.and("ar.unionId", "=", u.getId());
                //是否男子
                if (pass == 1) {
                    cnd.and("eve.isMenWomen", "=", isMenWomen);
                    sql.setCondition(cnd);
                    List<NutMap> list = resultsViService.listMap(sql);
                    //男子成绩
                    score += list.get(0).getDouble("score");
                } else {
                    //群体成绩
                    cnd.and("eve.isInterest", "=", 1);
                    sql.setCondition(cnd);
                    List<NutMap> list = resultsViService.listMap(sql);
                    score += list.get(0).getDouble("score") * 0.5;
                }
            }
            nutMap.setv("score", score);
            result.add(nutMap);
        });
        //获取排名前8
        List<NutMap> scoreList = result.stream().sorted(Comparator.comparing(ActivityScoreStatisticsController::getDouble).reversed()).limit(8).collect(Collectors.toList());

        for (int i = 0; i < scoreList.size(); i++) {
            scoreList.get(i).put("ranking", (i + 1));
        }
        //表格渲染
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        Configure config = Configure.newBuilder().bind("scoreList", policy).build();

        //导出前端
        HashMap<String, Object> map = new HashMap<>();
        map.put("sex", isMenWomen == 1 ? '男' : '女');
        map.put("scoreList", scoreList);
        // The file name carries only the sex character, with no year.
        String fileName = "%s子积分表".formatted(isMenWomen == 1 ? '男' : '女');
        response.addHeader("Content-Type", "application/octet-stream");
        response.addHeader("Content-Disposition", "attachment; filename=\"" +
                new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
        InputStream inputStream = Thread.currentThread().getContextClassLoader().
                getResourceAsStream("docTemplate/activity/GetYear8.docx");
        assert inputStream != null;
        try (inputStream; XWPFTemplate compile = XWPFTemplate.compile(inputStream, config)) {
            compile.render(map, response.getOutputStream());
        }
    }

    /**
     * 成绩导出表
     */
    @At
    @Ok("void")
    @ViReturn
    public void doExcelCj(String activityId, String unionId, HttpServletResponse response) throws IOException {
        // Lists every result of the activity with union, user, event and group data, ordered by
        // union code, sex descending, then groups 甲组 to 团体 through FIELD. jf rounds integral up,
        // halving it first when no sys_user matches: 5 then gives 3.
        Sql sql = Sqls.create("""
                SELECT
                	un.unioncode,
                	un.unionname,
                	us.loginname,
                	us.username,
                	us.sex,
                	eve.projectCode,
                	abs.`name` competitionCategoryName,
                	eve.allName,
                	ar.integral,
                	CEILING(
                	IF
                	( us.loginname IS NOT NULL, ar.integral, ar.integral / 2 )) jf,
                	ar.ranking
                FROM
                	activity_results ar
                	LEFT JOIN activity_event eve ON ar.eventId = eve.id
                	LEFT JOIN activity_basic_settings abs ON abs.id = eve.competitionCategory
                	LEFT JOIN activity_school_apply apply ON apply.userId = ar.userId
                	AND ar.activityId = apply.activityId
                	LEFT JOIN sys_union un ON un.id = ar.unionId
                	LEFT JOIN sys_user us ON us.id = ar.userId
                $condition
                    ORDER BY
                    un.unioncode ASC,
                    us.sex DESC,
                    FIELD( abs.`name`, '甲组', '乙组', '丙组', '丁组', '团体' ) ASC
                """);
        Cnd cnd = Cnd.NEW();
        cnd.and("ar.activityId","=",activityId);
        // andEX adds the union filter only when unionId has a value, so an empty one exports every
        // union.
        cnd.andEX("ar.unionId", "=", unionId);
        // The apply join can repeat a result; grouping by ar.id keeps one row each and lands
        // before the query's ORDER BY.
        cnd.groupBy("ar.id");
        sql.setCondition(cnd);
        List<NutMap> list = schoolViService.listMap(sql);

        // Each entity maps a header to a key in the query rows, with a column width; list order is
        // column order, so jf comes last.
        List<ExcelExportEntity> entityList = new ArrayList<>();
        entityList.add(new ExcelExportEntity("部门工会代码", "unioncode", 40));
        entityList.add(new ExcelExportEntity("部门工会名称", "unionname", 20));
        entityList.add(new ExcelExportEntity("工号", "loginname", 20));
        entityList.add(new ExcelExportEntity("姓名", "username", 20));
        entityList.add(new ExcelExportEntity("性别", "sex", 20));
        entityList.add(new ExcelExportEntity("项目代码", "projectCode", 20));
        entityList.add(new ExcelExportEntity("组别", "competitionCategoryName", 20));
        entityList.add(new ExcelExportEntity("项目名称", "allName", 40));
        entityList.add(new ExcelExportEntity("成绩", "integral", 20));
        entityList.add(new ExcelExportEntity("名次", "ranking", 20));
        entityList.add(new ExcelExportEntity("积分", "jf", 20));

        ViTool.excelResponse(response, "成绩名单.xls");
        // Default ExportParams build an .xlsx (XSSF) workbook, although the file name ends in .xls.
        Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, list);
        workbook.write(response.getOutputStream());
    }


}
