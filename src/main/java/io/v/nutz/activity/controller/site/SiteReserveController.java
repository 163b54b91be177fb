/*
 * Handles the site-reservation side: listing reservations, creating multi-day reservations,
 * deleting them, and looking up open sites, users and existing bookings. One application is stored
 * as one activity_site_reserve row per reserved day, and all of its rows share a generated sqid.
 * The list and detail queries group by sqid, so one result row stands for one application, with a
 * day count and the joined dates. Callers without the sysadmin or siteManage role can list and
 * delete only their own rows. A new reservation's initial state is the audit start state of the
 * site's module, which ActivityCommonService resolves from the site id.
 */
package io.v.nutz.activity.controller.site;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivitySiteReserve;
import io.v.nutz.activity.services.ActivityCommonService;
import io.v.nutz.activity.services.SiteInfoService;
import io.v.nutz.activity.services.SiteReserveService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUnitService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * Every handler needs an authenticated Shiro subject and renders JSON by default; index overrides
 * this with a Beetl template.
 */
@IocBean
@Ok("json:full")
@At("/platform/activity/site/reserve")
@RequiresAuthentication
public class SiteReserveController {

    @Inject
    private SiteInfoService siteInfoService;

    @Inject
    private SiteReserveService siteReserveService;

    @Inject
    private SysUserService sysUserService;

    @Inject
    private ActivityCommonService activityCommonService;

    @Inject
    private SysUnitService sysUnitService;

    @Inject
    private MsgApi msgApi;

    @At("")
    @Ok("beetl:platform/activity/site/SiteReserve.html")
    @RequiresPermissions("activity.site.reserve")
    public void index() {

    }


    /**
     * Grouping by sqid collapses each application's day rows into one result. For an application
     * of three day rows, days is 3 and concat_day holds the three reserve_day values, ascending
     * and comma-joined.
     */
    @At
    @ViReturn
    public Object pageData(String siteType, String time, String siteId, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy) {

        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("""
                        SELECT
                            asr.*,
                            asi.`name` site_name,
                            ass.`stateName` state_name,
                            ass.`stateColor` state_color,
                            ass.stateAuditType,
                            count(sqid) days,
                            GROUP_CONCAT(reserve_day order by reserve_day asc) concat_day
                        FROM
                            activity_site_reserve asr
                        LEFT JOIN
                            activity_site_info asi ON asi.id = asr.site_id
                        LEFT JOIN
                            audit_state ass ON ass.stateId = asr.reserve_state
                            $condition
                        """);

        // Roles other than sysadmin and siteManage see only rows whose reserve_person_id is the
        // current principal's id.
        if (!ShiroUtil.hasAnyRoles("sysadmin", "siteManage")) {
            cnd.and("reserve_person_id", "=", ShiroUtil.getPrincipalProperty("id"));
        }

        if (Strings.isNotBlank(time)) {
            // The filter matches the first seven characters of reserve_day against time, so it
            // selects one month when time carries that year-month prefix.
            cnd.and("left(asr.reserve_day, 7)", "=", time);
        }

        if (Strings.isNotBlank(siteId)) {
            cnd.and("site_id", "=", siteId);
        }

        // searchName is used as a raw column in LIKE only after PageUtil accepts it as a column
        // name; otherwise the keyword is ignored.
        if (PageUtil.isColumnName(searchName) && Strings.isNotBlank(searchKeyword)) {
            cnd.where().andLike(searchName, searchKeyword);
        }

        if (PageUtil.isColumnName(pageOrderName)) {
            cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
        } else {
            // The default ordering puts lower reserve_state values first, then the newest
            // reserve_day first.
            cnd.asc("asr.reserve_state").desc("asr.reserve_day");
        }

        if (Strings.isNotBlank(siteType)) {
            cnd.and("typeId", "=", siteType);
        }

        // The days and concat_day aggregates in the SELECT depend on this grouping; without it
        // they would span every matched row.
        cnd.groupBy("sqid");

        sql.setCondition(cnd);
        // listPage applies pageNumber and pageSize to the grouped result, so paging counts
        // applications, not individual days.
        return siteReserveService.listPage(pageNumber, pageSize, sql);
    }

    /**
     * 删除预约
     *
     * @param id 预约记录id
     * @param op 方法请求识别符 1为删除， 2为撤销
     */
    @At
    @ViReturn
    public Object doDelete(String id, Integer op) {

        // The id names one day row, but both delete paths clear by its sqid, which removes every
        // day of that application.
        ActivitySiteReserve fetch = siteReserveService.fetch(id);
        // Callers without an admin role may delete only reservations whose reserve_person_id
        // equals their own principal id.
        if (!ShiroUtil.hasAnyRoles("sysadmin", "siteManage") && !fetch.getReserve_person_id().equals(ShiroUtil.getPrincipalProperty("id"))) {
            return Result.error("只能删除自己的预约");
        }

        // op 1 and op 2 both remove the whole application; any other op value returns without
        // changing data.
        if (op == 1) {// 删除
            siteReserveService.clear(Cnd.NEW().and("sqid", "=", fetch.getSqid()));
            return null;
        }
        if (op == 2) {// 撤销
            siteReserveService.clear(Cnd.NEW().and("sqid", "=", fetch.getSqid()));
            return null;
        } else {
            return null;
        }

    }

    /**
     * 判断是否能回滚，当前状态码是否大于初始状态码，大于代表已经审核
     *
     * @param id reserveId
     */
    @At
    public Object isCanRollBack(String id) {
        // The start state is resolved through the site's module. The result is true when the
        // reservation has moved past it: for a start code of 10, a reserve_state of 20 gives true
        // and 10 gives false.
        ActivitySiteReserve fetch = siteReserveService.fetch(id);
        String moduleName = activityCommonService.findModuleNameByActivityId(fetch.getSite_id());
        Integer stateCode = activityCommonService.findStartStateCodeByModuleName(moduleName);

        return fetch.getReserve_state() > stateCode;
    }


    @At
    @ViReturn
    public Object doAdd(@Param("data") ActivitySiteReserve activitySiteReserve, @Param("days") String[] days) {

        // A single UU32 value becomes the sqid of every day row inserted below, which ties them
        // into one application.
        String r = R.UU32();
        activitySiteReserve.setSqid(r);

        String moduleName = activityCommonService.findModuleNameByActivityId(activitySiteReserve.getSite_id());


        Integer stateCode = activityCommonService.findStartStateCodeByModuleName(moduleName);

        // When the module has no start state, nothing is inserted and null is returned.
        if (stateCode != null) {
            // The same entity is reused for each day: only reserve_day changes, so each insert
            // produces one row per day with identical times and site.
            for (String d : days) {
                activitySiteReserve.setReserve_day(d);
                // 判断时间是否预约过
                int count = siteReserveService.count(
                        "activity_site_reserve",
                        Cnd.NEW()
                                .and("reserve_person_id", "=", ShiroUtil.getPrincipalProperty("id"))
                                .and("reserve_day", "=", activitySiteReserve.getReserve_day())
                                .and("start_time", "=", activitySiteReserve.getStart_time())
                                .and("end_time", "=", activitySiteReserve.getEnd_time())
                );
                // The duplicate check matches person, day and exact start and end times but not
                // the site. The same slot booked on another site counts, while overlapping slots
                // with different times do not.
                if (count > 0) {
                    // 本次已存入的日期一并撤回
                    siteReserveService.clear(Cnd.where("sqid", "=", r));
                    return Result.error("您已预约该时间段！");
                }
                activitySiteReserve.setReserve_state(stateCode);
                // The reserving person is always the logged-in principal, whatever
                // reserve_person_id the submitted data carried.
                activitySiteReserve.setReserve_person_id(ShiroUtil.getPrincipalProperty("id").toString());
                siteReserveService.insert(activitySiteReserve);
            }
        } else {
            return null;
        }


        // The query finds the users assigned to the start state, limited to audit_state rows whose
        // stateAuditType is 0.
        Sql sql = Sqls.create("""
                select userId,u.loginname,u.username from audit_state_user asu
                left join `user` u on u.id = asu.userId left join audit_state s on s.stateId=asu.stateId $condition
                """);
        Cnd cnd = Cnd.NEW();
        cnd.and("asu.stateId", "=", stateCode);
        cnd.and("s.stateAuditType", "=", "0");

        if ("infantRoom".equals(moduleName)) {
            // 该模块只取本单位的审核人
            String unitId = ShiroUtil.getPrincipalProperty("unitid").toString();
            cnd.and("u.unitid", "=", unitId);
        }
        sql.setCondition(cnd);

        List<Record> list = siteReserveService.list(sql);

        list.forEach((item) -> {
            String s = "%s老师您好！%s老师预约%s日使用%s，请您通过门户网站或企业微信登录智慧工会平台进行审核。".formatted(
                    item.getString("username"),
                    activitySiteReserve.getReserve_person(),
                    StringUtils.join(days, ","),
                    siteInfoService.fetch(activitySiteReserve.getSite_id()).getName()
            );
        });

        return null;
    }

    /**
     * The nested count is per site. It counts reservations whose state is the stateAuditType-3
     * state of the module tied to the site's type, optionally for one month.
     */
    @At
    @ViReturn
    public Object findAllOpenSite(String time, String siteType) {

        // 查询编号为time的月预约次数
        String sqlStr = "SELECT asi.*, (select unitname from `user` where username = asi.contact_person limit 1) as unitname,( SELECT count( 1 ) FROM activity_site_reserve WHERE site_id = asi.id AND reserve_state = (select stateId from audit_state where module = (select moduleName from activity_type where id = asi.typeId) and stateAuditType = 3) ";

        if (StrUtil.isNotBlank(time)) {

            // The @time predicate is appended only for a non-blank time, so a blank time counts
            // across all months.
            sqlStr += " AND left(reserve_day, 7) = @time";
        }
        // This closes the count subquery opened in sqlStr before the outer FROM.
        sqlStr += " ) count FROM activity_site_info asi $condition ";
        Sql sql = Sqls.create(sqlStr);
        sql.setParam("time", time);


        Cnd cnd = Cnd.NEW();
        // Only sites whose state column is true are listed.
        cnd.and("state", "=", true);
        if (StrUtil.isNotBlank(siteType)) {
            cnd.and("typeId", "=", siteType);
        }
        sql.setCondition(cnd);

        return siteInfoService.list(sql);
    }

    @At
    public Object findUser(String keywords) {
        // The result is capped at 30 rows. A keyword matches either loginname or username; a blank
        // keyword returns the first 30 users unfiltered.
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("""
                SELECT ur.username,ur.id,ut.name unit_name,ur.unitid,ur.mobile FROM sys_user ur LEFT JOIN sys_unit ut ON ut.id=ur.unitid $condition LIMIT 0,30 
                """);
        if (Strings.isNotBlank(keywords)) {
            cnd.where().orLike("loginname", keywords).orLike("username", keywords);
        }
        sql.setCondition(cnd);

        return Result.success().addData(sysUserService.list(sql));
    }

    @At
    @ViReturn
    public Object findReserveInfo(String siteId, String day) {
        Sql sql = Sqls.create("""
                SELECT ar.*,`as`.stateAuditType FROM activity_site_reserve ar left join audit_state `as` on ar.reserve_state=`as`.stateId $condition""");

        // The stateIds with stateAuditType 1 for the site's module are collected so rows in those
        // states can be left out of a day's bookings.
        String moduleName = activityCommonService.findModuleNameByActivityId(siteId);

        Sql s = Sqls.create("""
                select
                    stateId
                from
                    audit_state
                where
                    stateAuditType = 1 and
                    module = @module
                """)
                .setParam("module", moduleName);

        List<Record> list = siteReserveService.list(s);

        List<String> stateList = list.stream().map(o -> {
            return o.getString("stateId");
        }).collect(Collectors.toList());

        Cnd cnd = Cnd.NEW();
        cnd.and("site_id", "=", siteId);

        // The day filter and the state exclusion apply together. Without a day, every reservation
        // of the site is returned whatever its state.
        if (StrUtil.isNotBlank(day)) {
            cnd.and("reserve_day", "=", day);
            cnd.and("reserve_state", "not in ", stateList);
        }

        sql.setCondition(cnd);


        return siteReserveService.list(sql);
    }

    @At
    @ViReturn
    public Object checkReserve(String reserve_day, String start_time, String end_time, String site_id) {
        // The count covers reservations on the same site and day whose reserve_state is not 40 and
        // whose time range meets the requested one.
        Cnd cnd = Cnd.NEW();
        cnd
                .and("site_id", "=", site_id)
                .and("reserve_state", "!=", 40)
                .and("reserve_day", "=", reserve_day);
        // Three ORed cases: an existing booking covers the new start, covers the new end, or lies
        // inside the new range. For an existing 09:00–11:00 and a requested 10:00–12:00, the first
        // case holds and the count is 1. Because the bounds are inclusive, a request of
        // 11:00–12:00 also counts as a clash.
        SqlExpressionGroup group = new SqlExpressionGroup();
        group
                .or("start_time", "<=", start_time).and("end_time", ">=", start_time);
        group
                .or("start_time", "<=", end_time).and("end_time", ">=", end_time);
        group
                .or("start_time", ">=", start_time).and("end_time", "<=", end_time);

        cnd.and(group);


        return siteReserveService.count(cnd);
    }

    /**
     * 预约详情页面
     *
     * @param id 预约表id
     */
    @At
    @ViReturn
    public Object findOne(String id) {
        // The detail is built for the whole application: the row is looked up by id, and its sqid
        // selects the grouped aggregate row.
        ActivitySiteReserve fetch = siteReserveService.fetch(id);
        Sql sql = Sqls.create("""
                SELECT
                    asr.*,
                    asi.`name` site_name,
                    ass.`stateName` state_name,
                    ass.stateAuditType,
                    su.username,
                    sm.username smusername,
                    su.sex,  
                    su.loginname,                                
                    count(sqid) days,
                    GROUP_CONCAT(reserve_day order by reserve_day asc) concat_day
                FROM
                    activity_site_reserve asr
                    LEFT JOIN activity_site_info asi ON asi.id = asr.site_id
                    LEFT JOIN audit_state ass ON ass.stateId = asr.reserve_state
                    LEFT JOIN sys_user su ON su.id = asr.reserve_person_id
                    LEFT JOIN sys_user sm ON sm.id = asr.site_manager_id
                WHERE
                    asr.sqid = @id
                group by sqid
                """)
                .setParam("id", fetch.getSqid());


        // Grouping by a single sqid yields one row, which is read directly.
        Record record = siteReserveService.list(sql).get(0);

        // auditList holds the JSON entries appended during review. Each entry gets a pass or
        // reject label, the auditor's name and unit name, and the name of the state it was audited
        // at.
        String auditList = record.getString("auditList");
        if (auditList != null) {
            List<NutMap> nutMaps = Json.fromJsonAsList(NutMap.class, auditList);
            nutMaps.forEach(item -> {
                item.put("auditListName", item.getBoolean("auditState") ? "审核通过" : "审核拒绝");

                Sys_user auditUser = sysUserService.fetch(item.getString("auditUser"));
                item.put("auditUserName", auditUser.getUsername());
                item.put("auditUserUnionName", sysUnitService.fetch(auditUser.getUnitid()).getName());

                Sql sqlStr = Sqls.create("select stateName from audit_state where stateId = '" + item.getString("stateCode") + "'");
                Record re = sysUserService.list(sqlStr).get(0);
                item.put("auditStateName", re.getString("stateName"));
            });

            record.put("auditListTable", nutMaps);
        } else {
            // An empty list is still attached, so auditListTable is present whether or not any
            // audit happened.
            record.put("auditListTable", new ArrayList<>());
        }

        Cnd cnd = Cnd.NEW();

        String site_id = record.getString("site_id");
        String reserve_day = record.getString("reserve_day");
        String moduleName = activityCommonService.findModuleNameByActivityId(record.getString("site_id"));

        // This repeats the stateAuditType-1 lookup of findReserveInfo for the record's module.
        Sql s = Sqls.create("""
                select
                    stateId
                from
                    audit_state
                where
                    stateAuditType = 1 and
                    module = @module
                """)
                .setParam("module", moduleName);

        List<Record> list = siteReserveService.list(s);

        List<String> stateList = list.stream().map(o -> {
            return o.getString("stateId");
        }).collect(Collectors.toList());

        Sql siteReserveSql = Sqls.create("""
                SELECT
                    ar.*,
                    `as`.stateAuditType
                FROM
                    activity_site_reserve ar
                    left join audit_state `as` on `as`.stateId = ar.reserve_state
                $condition
                """);

        // There is no day filter here, so site_info lists every reservation of the site that is
        // not in those excluded states.
        cnd
                .and("site_id", "=", site_id)
                .and("reserve_state", "not in", stateList);

        siteReserveSql.setCondition(cnd);
        List<Record> siteReserves = siteReserveService.list(siteReserveSql);

        record.set("site_info", siteReserves);

        return record;
    }
}
