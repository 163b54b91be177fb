/*
 * Serves the audit screens for activity records and their two actions: listing records page by
 * page and recording a review decision. pageData builds one joined query over activity_tissue that
 * adds union, club and project-type names, fills its $condition slot from the request filters and
 * hands it to BaseService for paging. doReview writes an Audit row and then updates the record's
 * state and auditId in one statement that points at that row.
 */
package io.v.nutz.activity.controller.union;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.activity.models.ActivityTissue;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/activity/audit")
@RequiresAuthentication
public class ActivityAuditController {

    @Inject
    private BaseService baseService;

    @At(value = "/union")
    @Ok("beetl:platform/activity/union/unionActivityAudit.html")
    @RequiresPermissions("activity.union.audit")
    public void unionIndex() {
    }

    @At(value = "/club")
    @Ok("beetl:platform/activity/union/clubActivityAudit.html")
    @RequiresPermissions("activity.club.audit")
    public void clubIndex() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm page, boolean state, String year, String name, String unionId,
                           Integer type) {
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("""
                SELECT
                	tissue.*,
                	uni.unionname ,
                	club.`name` clubName,
                	abs.`name` projectTypeName
                FROM
                	activity_tissue tissue
                	LEFT JOIN sys_union uni ON uni.id = tissue.unionId
                	LEFT JOIN sys_club club ON club.id = tissue.clubId
                	LEFT JOIN activity_basic_settings abs ON abs.`code`=tissue.projectTypeCode
                	$condition
                """);

        cnd.andExcludeEmpty("YEAR(tissue.startTime)", "=", year);
        cnd.andExcludeEmpty("tissue.unionId", "=", unionId);
        cnd.andExcludeEmpty("tissue.type", "=", type);
        // With state false the list shows records whose state equals 1, the value
        // ActivityUnionManageController.doAdd gives union and club submissions. With state true it
        // shows every record above 1, which includes the 2 and 3 that doReview writes. The year,
        // union and type filters go through andExcludeEmpty, while this filter always carries the
        // value 1.
        cnd.andExcludeEmpty("tissue.state", state ? ">" : "=", 1);
        if (Strings.isNotBlank(name)) {
            cnd.where().andLike("tissue.name", name);
        }
        // A client-supplied sort column is used only when PageUtil.isColumnName accepts it. The
        // direction is ASC only for the word "ascending", in any letter case, so "asc" or any
        // other value sorts DESC. Without a usable sort, the newest startTime comes first.
        if (StrUtil.isNotBlank(page.getPageOrderName()) && StrUtil.isNotBlank(page.getPageOrderBy())
                && PageUtil.isColumnName(page.getPageOrderName())) {
            cnd.orderBy(page.getPageOrderName(), page.getPageOrderBy().equalsIgnoreCase("ascending") ? "ASC" : "DESC");
        } else {
            cnd.desc("tissue.startTime");
        }

        sql.setCondition(cnd);
        return baseService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"activity.union.audit", "activity.club.audit"}, logical = Logical.OR)
    public Object doReview(String id, boolean flag, Audit audit) {
        // The audit is inserted before the update so that audit.getId() has a value to write into
        // the record's auditId. A true flag sets state 3 and a false flag sets 2.
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        baseService.insert(audit);
        baseService.dao().update(ActivityTissue.class, Chain.make("state", flag ? 3 : 2).add("auditId", audit.getId()), Cnd.where("id", "=", id));
        return null;
    }
}
