/*
 * Exports school competition statistics as Excel .xls downloads. Each endpoint reads activities,
 * events and results through the Nutz Dao, either by entity query or by raw SQL whose $condition
 * placeholder is filled from a Cnd. It builds one NutMap per sheet row, usually one per union from
 * sysUnionService.query(), then ranks the rows by a total and numbers them. It describes the
 * columns as ExcelExportEntity headers whose keys must match the map keys, and streams the
 * workbook into the HTTP response. Results from interest events usually count at half weight. No
 * state is shared between calls beyond the two injected services.
 */
package io.v.nutz.activity.controller.school;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;

import io.v.nutz.activity.models.ActivitySchool;
import io.v.nutz.activity.models.ActivitySchoolEvent;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.services.SysUnionService;
import io.v.nutz.util.ViTool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

//后台校赛
@IocBean
@Ok("json:full")
@At("/platform/activity/statistics/export")
@RequiresAuthentication
public class ActivityStatisticsTypeExportController {
    /**
     * Supplies the full union list; in the union reports every union becomes one row, even one
     * with no results. Its dao() is also used by getAnnualResults.
     */
    @Inject
    private SysUnionService sysUnionService;
    /**
     * Gives access to the Dao and to the listMap/list helpers that run the raw SQL statements
     * below.
     */
    @Inject
    private BaseService baseService;

    /**
     * Yearly team totals for one sex. The columns are the activities whose applyStartTime falls in
     * year, and each cell is the union's same-sex integral plus half its interest integral for
     * that activity. A result row that has both the matching isMenWomen and isInterest 1 is
     * counted in both sums. Example: sexScore 10 and qwScore 4 give a cell of 10 + 4 * 0.5 = 12.
     */
    @Ok("void")
    @At
    public void getYear8(Integer isMenWomen, Integer year, HttpServletResponse response) {
        ArrayList<Map> resultMap = new ArrayList<>();
        List<Sys_union> unionList = sysUnionService.query();
        // The order of this list fixes the column order, and isMenWomen must be non-null because
        // it is unboxed in the int comparison below.
        List<ActivitySchool> activityList = baseService.dao().query(ActivitySchool.class, Cnd.where("YEAR(applyStartTime)", "=", year));
        List<String> activityIdList = activityList.stream().map(v -> v.getId()).collect(Collectors.toList());
        List<String> activityNameList = activityList.stream().map(v -> v.getName()).collect(Collectors.toList());
        // Event ids come from the activity-to-event link table, so only events attached to this
        // year's activities are scored.
        List<String> eventIdList = baseService.dao().query(ActivitySchoolEvent.class, Cnd.where("activityId", "in", activityIdList))
                .stream().map(v -> v.getEventId()).collect(Collectors.toList());
        // Inserted at index 0 so the union name column comes right after the rank column added
        // later.
        activityNameList.add(0, "部门工会");
        // Although the join is LEFT, the ar.activityId filter in the WHERE clause drops events
        // that have no result rows.
        Sql sql = Sqls.create("SELECT\n" +
                "\tae.isMenWomen,\n" +
                "\tae.isInterest,\n" +
                "\tar.integral,\n" +
                "\tar.unionId,\n" +
                "\tar.activityId\n" +
                "FROM\n" +
                "\tactivity_event ae\n" +
                "\tLEFT JOIN activity_results ar ON ar.eventId = ae.id\n" +
                "$condition\n");
        Cnd cnd = Cnd.NEW();
        cnd.and("ae.id", "in", eventIdList);
        cnd.and("ar.activityId", "in", activityIdList);
        sql.setCondition(cnd);
        // All matching results are fetched once and then filtered in memory for each union and
        // activity, instead of running one query per cell.
        List<NutMap> list = baseService.listMap(sql);
        unionList.forEach(u -> {
            NutMap unionMap = Lang.obj2nutmap(u);
            // A lambda cannot reassign a local double, so the running total lives in an
            // AtomicReference.
            AtomicReference<Double> scoreSum = new AtomicReference<>(0.00);
            activityList.forEach(a -> {
                double sexScore = list.stream().filter(x -> x.getString("unionId").equals(u.getId()) &&
                        x.getInt("isMenWomen") == isMenWomen && x.getString("activityId").equals(a.getId()))
                        .mapToDouble(h -> h.getDouble("integral")).sum();
                double qwScore = list.stream().filter(x -> x.getString("unionId").equals(u.getId()) &&
                        x.getInt("isInterest") == 1 && x.getString("activityId").equals(a.getId()))
                        .mapToDouble(h -> h.getDouble("integral")).sum();
                scoreSum.updateAndGet(v -> v + (sexScore + qwScore * 0.5));
                // The cell key is the activity name, so two activities with the same name write to
                // one key and the later one wins.
                unionMap.put(a.getName(), sexScore + qwScore * 0.5);
            });
            unionMap.put("总分", scoreSum.get());
            // obj2nutmap exposes the union's unionname field; copying it under the header key
            // makes the union column show it.
            unionMap.put("部门工会", unionMap.getString("unionname"));
            resultMap.add(unionMap);
        });
        activityNameList.add("总分");
        // Sorts by total, highest first, by parsing each Double's toString into a BigDecimal.
        // List.sort is stable, so equal totals keep the union query order.
        resultMap.sort(Comparator.comparing((Map m) -> new BigDecimal(m.get("总分").toString())).reversed());
        // The rank is the 1-based position after sorting, so tied totals still get different
        // ranks.
        for (int i = 0; i < resultMap.size(); i++) {
            resultMap.get(i).put("名次", i + 1);
        }
        // Each header uses the same string as title and key, and that key must equal the map keys
        // set above.
        List<ExcelExportEntity> entityList = new ArrayList<ExcelExportEntity>();
        entityList.add(new ExcelExportEntity("名次", "名次", 20));
        activityNameList.forEach(v -> {
            entityList.add(new ExcelExportEntity(v, v, 40));
        });
        try {
            // The response headers are set before anything is written. Any isMenWomen other than 1
            // is labelled as the women's file.
            ViTool.excelResponse(response, "年度"+(isMenWomen==1?"男子":"女子")+"团体总分.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, resultMap);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Yearly team totals for all sexes with no interest weighting. It runs one SUM query per union
     * and activity, so N unions and M activities cost N×M round trips.
     */
    @Ok("void")
    @At
    public void getAnnualResults(Integer year, HttpServletResponse response) {
        ArrayList<Map> resultMap = new ArrayList<>();
        Dao dao = sysUnionService.dao();
        List<Sys_union> unionList = sysUnionService.query();
        // Activities are chosen by the SQL YEAR of applyStartTime, and their order becomes the
        // column order.
        List<ActivitySchool> activitySchoolList = dao.query(ActivitySchool.class, Cnd.where("YEAR(applyStartTime)", "=", year));
        List<String> labelList = activitySchoolList.stream().map(v -> v.getName()).collect(Collectors.toList());
        labelList.add(0, "部门工会");
        unionList.forEach(u -> {
            NutMap unionMap = Lang.obj2nutmap(u);
            AtomicReference<Double> scoreSum = new AtomicReference<>(0.00);
            activitySchoolList.forEach(x -> {
                // The named @activityId and @unionId parameters are bound with setParam and are
                // not concatenated into the text.
                Sql sql = Sqls.create("SELECT sum(integral) as sumScore FROM `activity_results` ar\n" +
                        "where ar.activityId = @activityId and ar.unionId = @unionId\n");
                sql.setParam("activityId", x.getId());
                sql.setParam("unionId", u.getId());
                // The map callback turns the single aggregate row into a NutMap, which getResult
                // returns.
                sql.setCallback(Sqls.callback.map());
                dao.execute(sql);
                NutMap scoreMap = (NutMap) sql.getResult();
                double score = scoreMap.getDouble("sumScore");
                // Adds the unweighted activity score to the union's running total.
                scoreSum.updateAndGet(v -> v + score);
                unionMap.put(x.getName(), score);
            });
            unionMap.put("总分", scoreSum.get());
            unionMap.put("部门工会", unionMap.getString("unionname"));
            resultMap.add(unionMap);
        });
        labelList.add("总分");
        // Same descending BigDecimal ranking as in getYear8, and stable for ties.
        resultMap.sort(Comparator.comparing((Map m) -> new BigDecimal(m.get("总分").toString())).reversed());
        for (int i = 0; i < resultMap.size(); i++) {
            resultMap.get(i).put("名次", i + 1);
        }
        List<ExcelExportEntity> entityList = new ArrayList<ExcelExportEntity>();
        entityList.add(new ExcelExportEntity("名次", "名次", 20));
        labelList.forEach(v -> {
            entityList.add(new ExcelExportEntity(v, v, 40));
        });
        try {
            ViTool.excelResponse(response, "年度团体总分.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, resultMap);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*校赛部门工会项目积分*/
    @At
    @Ok("void")
    public void isMaleFemale(String activityId, String sex, Integer awardsMode, HttpServletResponse response) {
        List<NutMap> result = new ArrayList<>();
        // Per-union score sheet for one activity. awardsMode below 3 keeps non-interest events of
        // that projectType and sex, 3 keeps interest events, and 4 keeps events of that sex or
        // with a null isMenWomen. The sex code is 1 for "男" and 2 for any other string.
        List<Sys_union> query = sysUnionService.query();
        CndPlus cndX = new CndPlus();
        Sql sqlX = Sqls.create("SELECT\n" +
                "\tev.id,\n" +
                "\tev.eventId,\n" +
                "\tba.`name` baname,\n" +
                "\teve.projectType awardsMode,\n" +
                "\teve.allName label,\n" +
                "\teve.isMenWomen\n" +
                "FROM\n" +
                "\tactivity_school_event ev\n" +
                "\tLEFT JOIN activity_event eve ON ev.eventId = eve.id\n" +
                "\tLEFT JOIN activity_basic_settings ba ON eve.competitionCategory = ba.id $condition\n");
        cndX.and("ev.activityId", "=", activityId);
        // These checks are not exclusive as else-if branches: any value below 3, including 0, uses
        // the projectType filter, and values above 4 add no event filter.
        if (awardsMode < 3) {
            cndX.and("eve.projectType", "=", awardsMode);
            cndX.and("eve.isInterest", "=", false);
            cndX.and("eve.isMenWomen", "=", sex.equals("男") ? 1 : 2);
        }
        if (awardsMode == 3) {
            cndX.and("eve.isInterest", "=", true);
        }
        if (awardsMode == 4) {
            cndX.and(Cnd.exps("eve.isMenWomen", "=",sex.equals("男") ? 1 : 2).or("eve.isMenWomen","is",null));
        }
        // "1=1" lets the ORDER BY be appended after an AND. Group names missing from the CASE
        // produce NULL, which MySQL sorts first in ascending order.
        cndX.and(new Static("1=1 order by case ba.`name` when '甲组' then 1 when '乙组' then 2 when '丙组' then 3 when '丁组' then 4 when '团体' then 5 end"));
        sqlX.setCondition(cndX);
        // The event order from this query becomes the sheet's column order.
        List<org.nutz.dao.entity.Record> eventList = baseService.list(sqlX);
        for (Sys_union sys_union : query) {
            NutMap nutMap = new NutMap();
            double totalScore = 0;
            nutMap.setv("unionname", sys_union.getUnionname());
            // One query runs per union and event. The cell key comes from the result row's
            // allName, which should match the event's label header.
            for (org.nutz.dao.entity.Record event : eventList) {
                // An aggregate without GROUP BY always returns exactly one row, and the IF turns a
                // missing sum into 0, so a union with no results still yields a row with score 0
                // and null names.
                Sql sqlC = Sqls.create("SELECT\n" +
                        "  IF ( sum( integral ) IS NULL, 0, sum( integral )) AS integral,\n" +
                        "  ev.allName,ev.projectType,abs.`name` AS zb,ev.isInterest\n" +
                        "FROM\n" +
                        "\tactivity_results ar\n" +
                        "\tLEFT JOIN activity_event ev ON ar.eventId = ev.id\n" +
                        "\tLEFT JOIN activity_basic_settings abs ON abs.id=ev.competitionCategory $condition\n");
                CndPlus cndC = new CndPlus();
                // For modes 1 and 2 the sex and non-interest filter is applied only when the
                // event's projectType equals the mode. Because the event query already enforces
                // that match, other modes fall through to the interest or mixed filters.
                if ((awardsMode == 1 && event.getString("awardsMode").equals("1")) || (awardsMode == 2 && event.getString("awardsMode").equals("2"))) {
                    cndC.and("ev.isInterest", "=", false);
                    cndC.and("ev.isMenWomen", "=", sex.equals("男") ? 1 : 2);
                } else if (awardsMode == 3) {
                    cndC.and("ev.isInterest", "=", true);
                } else if (awardsMode == 4) {
                    cndC.and(Cnd.exps("ev.isMenWomen", "=",sex.equals("男") ? 1 : 2).or("ev.isMenWomen","is",null));
                }
                // These filters pin the sum to one event, one union and one activity.
                cndC.and("ar.eventId", "=", event.getString("eventid"));
                cndC.and("ar.unionid", "=", sys_union.getId());
                cndC.and("ar.activityId", "=", activityId);

                sqlC.setCondition(cndC);
                Double score = 0.00;
                List<NutMap> list = baseService.listMap(sqlC);
                boolean isInterest = list.get(0).getBoolean("isInterest");
                if (list.size() > 0) score = list.get(0).getDouble("integral");
                // The cell is written only when a result row named the event, so a union without
                // results in that event leaves the cell empty.
                if (list.get(0).getString("allName") != null) {
                    if (!isInterest) {
                        nutMap.setv(list.get(0).getString("allName"), score);
                    } else {
                        // Interest events count at half, so a score of 7 is shown as 3.5.
                        nutMap.setv(list.get(0).getString("allName"), score / 2);
                    }
                }
                // The total uses the same halving as the cell, so the total equals the sum of the
                // shown cells.
                totalScore += (isInterest ? score / 2 : score);
                // projectType and zb are overwritten by each event that has a group name and are
                // not exported as columns.
                if (list.get(0).getString("zb") != null) {
                    nutMap.setv("projectType", list.get(0).getString("projectType"));
                    nutMap.setv("zb", list.get(0).getString("zb"));
                }
            }
            nutMap.setv("totalScore", totalScore);
            result.add(nutMap);
        }
        // Unions are ranked by totalScore, highest first.
        result.sort(Comparator.comparing((NutMap m) -> new BigDecimal(m.get("totalScore").toString())).reversed());
        for (int i = 0; i < result.size(); i++) {
            result.get(i).put("名次", i + 1);
        }
        List<ExcelExportEntity> entityList = new ArrayList<ExcelExportEntity>();
        entityList.add(new ExcelExportEntity("名次", "名次", 20));
        // The key "unionname" reads the value stored when the row was created.
        entityList.add(new ExcelExportEntity("部门工会", "unionname", 40));
        eventList.forEach(v -> {
            // The headers come from the event labels, which match the allName keys used for the
            // cells.
            entityList.add(new ExcelExportEntity(v.getString("label"), v.getString("label"), 40));
        });
        entityList.add(new ExcelExportEntity("总分", "totalScore", 40));
        try {
            ViTool.excelResponse(response, "部门工会" + sex + "项目积分.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, result);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Top-eight sheet for one activity: row i holds, for each event, who finished at ranking i.
     * For awardsMode 1 this is a person with their union and for other modes a union name. The
     * sheet always has exactly 8 rows, even when fewer places are recorded.
     */
    @At
    @Ok("void")
    public void isTopEight(String activityId, String sex, Integer awardsMode, HttpServletResponse response) {
        List<NutMap> result = new ArrayList<>();
        CndPlus cndX = new CndPlus();
        Sql sqlX = Sqls.create("SELECT\n" +
                "\tev.id,\n" +
                "\tev.eventId,\n" +
                "\tba.`name` baname,\n" +
                "\teve.projectType awardsMode,\n" +
                "\teve.allName label\n" +
                "FROM\n" +
                "\tactivity_school_event ev\n" +
                "\tLEFT JOIN activity_event eve ON ev.eventId = eve.id\n" +
                "\tLEFT JOIN activity_basic_settings ba ON eve.competitionCategory = ba.id $condition\n");
        cndX.and("ev.activityId", "=", activityId);
        // SQL "!=" also drops NULL, so mode 1 keeps individual events whose isMenWomen is set and
        // is not the other sex's code.
        if (awardsMode == 1) {
            cndX.and("eve.isMenWomen", "!=", sex.equals("男") ? 2 : 1);
            cndX.and("eve.projectType", "=", 1);
        }
        if (awardsMode != 1) {
            cndX.and("eve.projectType", "=", 2);
        }
        cndX.and(new Static("1=1 order by case ba.`name` when '甲组' then 1 when '乙组' then 2 when '丙组' then 3 when '丁组' then 4 when '团体' then 5 end"));
        sqlX.setCondition(cndX);
        List<org.nutz.dao.entity.Record> eventList = baseService.list(sqlX);

        List<NutMap> nutMaps = new ArrayList<>();
        // One query runs per place from 1 to 8, and the loop index becomes the ranking being
        // looked up.
        for (int i = 0; i < 8; i++) {
            NutMap nutMap = new NutMap();
            // The empty statement is replaced in both branches below.
            Sql sqlC = Sqls.create("");
            CndPlus cndC = new CndPlus();
            if (awardsMode == 1) {
                // The registration join matches both the user and the activity, so a person's
                // entry from another activity is not used.
                sqlC = Sqls.create("SELECT\n" +
                        "\tCONCAT( apply.username, '(', apply.activityUnionName, ')' ) username,\n" +
                        "\tar.integral,\n" +
                        "\tar.ranking,\n" +
                        "\teve.allName\n" +
                        "FROM\n" +
                        "\tactivity_results ar\n" +
                        "\tLEFT JOIN activity_event eve ON ar.eventId = eve.id\n" +
                        "\tLEFT JOIN activity_school_apply apply ON apply.userId = ar.userId\n" +
                        " \tAND ar.activityId = apply.activityId $condition\n");
                // ar.isTeamPersonal must equal awardsMode, so mode 1 reads individual results and
                // other modes read results flagged with their own value.
                cndC.and("ar.isTeamPersonal", "=", awardsMode);
                // The registration sex must equal the given sex string exactly.
                cndC.and("apply.sex", "=", sex);
                cndC.and("ar.activityId", "=", activityId);
                cndC.and("ar.ranking", "=", i + 1);
                // Grouping by result id keeps one row per result when the join matches more than
                // one registration.
                cndC.groupBy("ar.id");
            } else {
                // CONCAT with one argument just returns the union name.
                sqlC = Sqls.create("SELECT\n" +
                        "  CONCAT(sun.unionname) username,\n" +
                        "\teve.allName,ar.ranking\n" +
                        "FROM\n" +
                        "\tactivity_results ar\n" +
                        "\tLEFT JOIN activity_event eve ON ar.eventId = eve.id\n" +
                        "\tLEFT JOIN sys_union sun ON sun.id = ar.unionId $condition\n");
                cndC.and("ar.isTeamPersonal", "=", awardsMode);
                cndC.and("ar.activityId", "=", activityId);
                cndC.and("ar.ranking", "=", i + 1);
            }
            sqlC.setCondition(cndC);
            List<org.nutz.dao.entity.Record> list = baseService.list(sqlC);
            // Each cell is keyed by event name, so two results sharing an event and a ranking
            // leave only the last one.
            list.forEach(l -> {
                nutMap.setv(l.getString("allName"), l.getString("username"));
            });
            nutMaps.add(nutMap);
        }
        // The rank column equals the ranking that was queried, because the rows were added in
        // order.
        for (int i = 0; i < nutMaps.size(); i++) {
            nutMaps.get(i).put("名次", i + 1);
        }
        List<ExcelExportEntity> entityList = new ArrayList<ExcelExportEntity>();
        entityList.add(new ExcelExportEntity("名次", "名次", 20));
        // Only keys that match a header are exported, so results from events outside eventList do
        // not appear.
        eventList.forEach(v -> {
            entityList.add(new ExcelExportEntity(v.getString("label"), v.getString("label"), 40));
        });
        // Team mode ignores sex in the file name, and otherwise "男" gives the men's prefix and any
        // other value the women's prefix.
        String typeName = awardsMode == 2 ? "团体" : (sex.equals("男") ? "男子" : "女子");
        try {
            ViTool.excelResponse(response, typeName + "项目前八.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, nutMaps);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Union totals for one sex in one activity, counting events of that sex or with a null
     * isMenWomen and halving interest events. Every union is listed, and only the rank, union and
     * total columns are exported.
     */
    @At
    @Ok("void")
    public void isScoreTopEight(String activityId, String sex, HttpServletResponse response) {
        List<NutMap> result = new ArrayList<>();
        CndPlus cndX = new CndPlus();
        Sql sqlX = Sqls.create("SELECT\n" +
                "\tev.id,\n" +
                "\tev.eventId,\n" +
                "\tba.`name` baname,\n" +
                "\teve.projectType awardsMode,\n" +
                "\teve.allName label\n" +
                "FROM\n" +
                "\tactivity_school_event ev\n" +
                "\tLEFT JOIN activity_event eve ON ev.eventId = eve.id\n" +
                "\tLEFT JOIN activity_basic_settings ba ON eve.competitionCategory = ba.id $condition\n");
        cndX.and("ev.activityId", "=", activityId);
        // The "or is null" keeps mixed events in the same AND group as the sex match.
        cndX.and(Cnd.exps("eve.isMenWomen", "=", sex.equals("男") ? 1 : 2).or("eve.isMenWomen", "is", null));
        cndX.and(new Static("1=1 order by case ba.`name` when '甲组' then 1 when '乙组' then 2 when '丙组' then 3 when '丁组' then 4 when '团体' then 5 end"));
        sqlX.setCondition(cndX);
        List<org.nutz.dao.entity.Record> eventList = baseService.list(sqlX);

        List<Sys_union> query = sysUnionService.query();
        for (Sys_union sys_union : query) {
            NutMap nutMap = new NutMap();
            double totalScore = 0;
            nutMap.setv("unionname", sys_union.getUnionname());
            for (org.nutz.dao.entity.Record event : eventList) {
                // As an ungrouped aggregate this returns one row per union and event, with 0 when
                // there are no results.
                Sql sqlC = Sqls.create("SELECT\n" +
                        "  IF ( sum( integral ) IS NULL, 0, sum( integral )) AS integral,\n" +
                        "  ev.allName,ev.isInterest\n" +
                        "FROM\n" +
                        "\tactivity_results ar\n" +
                        "\tLEFT JOIN activity_event ev ON ar.eventId = ev.id $condition\n");
                CndPlus cndC = new CndPlus();
                // This repeats the event-level sex filter, so results are counted only for events
                // the first query would keep.
                cndC.and(Cnd.exps("ev.isMenWomen", "=", sex.equals("男") ? 1 : 2).or("ev.isMenWomen", "is", null));
                cndC.and("ar.unionid", "=", sys_union.getId());
                cndC.and("ar.eventId", "=", event.getString("eventid"));
                cndC.and("ar.activityId", "=", activityId);

                sqlC.setCondition(cndC);
                Double score = 0.00;
                List<NutMap> list = baseService.listMap(sqlC);
                boolean isInterest = list.get(0).getBoolean("isInterest");
                if (list.size() > 0) score = list.get(0).getDouble("integral");
                // Example: a regular score of 6 plus an interest score of 4 adds 6 + 2 = 8 to the
                // total.
                totalScore += (isInterest ? score / 2 : score);
            }
            nutMap.setv("totalScore", totalScore);
            result.add(nutMap);
        }

        List<ExcelExportEntity> entityList = new ArrayList<ExcelExportEntity>();
        entityList.add(new ExcelExportEntity("名次", "名次", 20));
        entityList.add(new ExcelExportEntity("部门工会", "unionname", 40));
        entityList.add(new ExcelExportEntity("总分", "totalScore", 40));
        // Sorting after the headers are built is harmless, because the headers do not depend on
        // row order.
        result.sort(Comparator.comparing((NutMap m) -> new BigDecimal(m.get("totalScore").toString())).reversed());
        for (int i = 0; i < result.size(); i++) {
            result.get(i).put("名次", i + 1);
        }
        try {
            // The given sex string goes straight into the file name.
            ViTool.excelResponse(response, "部门工会" + sex + "子总分.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, result);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
