/*
 * Serves the year-summary pages and their JSON data under /platform/activity/yearSummary for
 * union, club and school summaries. Six empty handlers only render beetl templates, each gated by
 * its own permission. pageData assembles raw SQL whose $condition placeholder is filled by a Cnd
 * built from request filters and the caller's roles, then pages it through the service, while
 * findOne fetches one row with uploader names. doHandle inserts or updates depending on whether an
 * id is present, doDelete removes a summary with its sys_file rows and FTP files after a role or
 * scope check, and getMyClub lists stid values for the current user under one fixed role id.
 */
package io.v.nutz.activity.controller.union;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.activity.models.ActivityYearSummary;
import io.v.nutz.activity.services.ActivityYearSummaryService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.util.ShiroUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/activity/yearSummary")
public class ActivityUnionYearSummaryController {

    /**
     * ctime is stored as text in this pattern, always 19 characters with zero-padded fields, which
     * is what year(su.ctime) in pageData parses.
     */
    private static final DateTimeFormatter CTIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Inject
    private BaseService baseService;
    /**
     * Used only by doDelete to remove each attached file's stored path after its sys_file row is
     * cleared.
     */
    @Inject
    private FtpService ftpService;
    @Inject
    private Vi vi;
    @Inject
    private ActivityYearSummaryService activityYearSummaryService;

    @At("/union")
    @Ok("beetl:platform/activity/summary/union/unionSummary.html")
    @RequiresPermissions("activityYear.union.summary")
    public void unionIndex() {
    }

    @At("/addUnionSummary")
    @Ok("beetl:platform/activity/summary/union/addSummary.html")
    @RequiresPermissions("activityYear.union.addSummary")
    public void addUnionSummary() {
    }

    @At("/club")
    @Ok("beetl:platform/activity/summary/club/clubSummary.html")
    @RequiresPermissions("activityYear.club.summary")
    public void clubIndex() {
    }

    @At("/addClubSummary")
    @Ok("beetl:platform/activity/summary/club/addSummary.html")
    @RequiresPermissions("activityYear.club.addSummary")
    public void addClubSummary() {
    }

    @At("/school")
    @Ok("beetl:platform/activity/summary/school/schoolSummary.html")
    @RequiresPermissions("activityYear.school.summary")
    public void schoolIndex() {
    }

    @At("/addSchoolSummary")
    @Ok("beetl:platform/activity/summary/school/addSummary.html")
    @RequiresPermissions("activityYear.school.addSummary")
    public void addSchoolSummary() {
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"activityYear.union.summary", "activityYear.club.summary", "activityYear.school.summary"}, logical = Logical.OR)
    public Object pageData(String year, String tissueId, String summaryType, Integer pageSize, Integer pageNumber, String summaryFrom) {
        // Every filter below is added to this Cnd first and bound to the $condition placeholder
        // only at setCondition, so all terms end up ANDed in one WHERE clause.
        Cnd cnd = Cnd.NEW();
        String sqlStr = "select  su.*, year(su.ctime) as `year`,  dic.name as typename, u.username ";
        // The name column exists only for source "2" (union name) or "3" (club name); rows from
        // any other source carry no name key.
        if ("2".equals(summaryFrom)) {
            sqlStr += ",un.unionname as name";
        }
        if ("3".equals(summaryFrom)) {
            sqlStr += ",club.name as name";
        }
        sqlStr += " from activity_summary su ";
        sqlStr += " left join `user` u on su.userId = u.id";
        if ("2".equals(summaryFrom)) {
            sqlStr += " left join sys_union un on su.tissueId = un.id";
            // Outside the sysadmin and A06 roles, source "2" limits rows to the caller's union via
            // the static Vi.getUnionId, whereas source "3" uses the instance call vi.getClubId.
            if (!ShiroUtil.hasAnyRoles("sysadmin", "A06")) {
                cnd.and("su.tissueId", "=", Vi.getUnionId());
            }
        }
        if ("3".equals(summaryFrom)) {
            sqlStr += " left join sys_club club on su.tissueId = club.id";
            if (!ShiroUtil.hasAnyRoles("sysadmin", "A06")) {
                cnd.and("su.tissueId", "=", vi.getClubId());
            }
        }
        sqlStr += " left join sys_dict dic on su.summaryType = dic.id ";
        sqlStr += " $condition";
        Sql sql = Sqls.create(sqlStr);
        // Blank filters are skipped, so an empty year, tissueId or summaryType widens the result
        // instead of matching empty values.
        if (StrUtil.isNotBlank(year)) {
            // The year text is compared with SQL YEAR() of the stored ctime, so any summary
            // created in that calendar year matches.
            cnd.and("year(su.ctime)", "=", year);
        }
        if (StrUtil.isNotBlank(tissueId)) {
            cnd.and("su.tissueId", "=", tissueId);
        }
        if (StrUtil.isNotBlank(summaryType)) {
            cnd.and("su.summaryType", "=", summaryType);
        }
        // 超管之外总按来源筛选: 不给来源时只列出没有来源的总结
        if (StrUtil.isNotBlank(summaryFrom) || !ShiroUtil.hasAnyRoles("sysadmin", "A06")) {
            cnd.and("su.summaryFrom", "=", summaryFrom);
        }
        sql.setCondition(cnd);
        // pageNumber and pageSize are handed on unchanged, and each row comes back as a map keyed
        // by the selected column aliases.
        return activityYearSummaryService.listPageMap(pageNumber, pageSize, sql);
    }

    @At
    @Ok("json")
    @RequiresAuthentication
    public Object doHandle(@Param("..") ActivityYearSummary activityYearSummary) {
        try {
            // A null id means a new record, so ctime is set only here and updates keep the
            // original; updateIgnoreNull writes only non-null fields, so a partial form leaves
            // other columns intact.
            if (activityYearSummary.getId() == null) {
                activityYearSummary.setCtime(CTIME_FORMAT.format(LocalDateTime.now()));
                activityYearSummaryService.insert(activityYearSummary);
            } else {
                activityYearSummaryService.updateIgnoreNull(activityYearSummary);
            }
            return Result.success().addMsg("上传成功！");
        }catch (Exception e){
            e.printStackTrace();
            return Result.error().addMsg("上传失败！");
        }
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object findOne(String id) {
        Sql sql = Sqls.create("select su.*,u.username,u.loginname from\n" +
                "    activity_summary su\n" +
                "left join\n" +
                "    `user` u on su.userId = u.id\n" +
                "$condition\n");
        // The id is bound as a parameter of the condition; the query adds the uploader's username
        // and loginname to the summary columns.
        sql.setCondition(Cnd.NEW().and("su.id", "=", id));
        return activityYearSummaryService.fetch(sql);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions(value = {"activityYear.union.summary", "activityYear.club.summary", "activityYear.school.summary"}, logical = Logical.OR)
    public Object doDelete(String id) {
        ActivityYearSummary summary = activityYearSummaryService.fetch(id);
        if (summary == null) {
            return Result.error("总结不存在");
        }
        // 超管之外只可删除自己上传的, 或本工会(来源2)、本俱乐部(来源3)的总结, 与列表的范围一致
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06") && !Objects.equals(summary.getUserId(), ShiroUtil.getUserId())
                && !Objects.equals(summary.getTissueId(), "3".equals(summary.getSummaryFrom()) ? vi.getClubId() : Vi.getUnionId())) {
            return Result.error("只能删除本组织的总结");
        }
        // For each attached file map, the sys_file row is looked up by its id; only when found is
        // the row cleared and its filepath deleted over FTP, and the summary itself is deleted
        // last.
        List<NutMap> files = summary.getFiles();
        for (NutMap file : files) {
            Record filedata = baseService.dao().fetch("sys_file", Cnd.where("id", "=", file.getString("id")));
            if(filedata!=null){
                baseService.clear("sys_file",Cnd.where("id", "=", file.getString("id")));
                ftpService.delete(filedata.getString("filepath"));
            }
        }
        activityYearSummaryService.delete(id);
        return Result.success();
    }

    @At
    public Object getMyClub() {
        Sql sql = Sqls.create("SELECT sur.stid FROM sys_user_role sur\n" +
                "$condition\n");
        // Matches role rows for the logged-in user's id and one fixed role id, returning each
        // row's stid as a string list, empty if none.
        sql.setCondition(Cnd.NEW().and("sur.userId", "=", ShiroUtil.getPrincipalProperty("id")).and("sur.roleId", "=", "c17d7a777dd24d36b4b268037b959faf"));
        List<Record> list = this.baseService.list(sql);
        return list.stream().map(x -> x.getString("stid")).collect(Collectors.toList());
    }
}
