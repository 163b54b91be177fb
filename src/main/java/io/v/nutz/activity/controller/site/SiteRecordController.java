/*
 * Lists site reservations page by page for the reservation-record screen. Each row joins the
 * reserving user, the site's name and the audit state's name, colour and audit type. Rows sharing
 * a sqid collapse into one application, carrying its day count and an ordered list of its days.
 * Optional filters, a role-based unit restriction and the sort order are collected in one Cnd,
 * which replaces $condition in the SQL before SiteReserveService pages it.
 */
package io.v.nutz.activity.controller.site;

import io.v.nutz.activity.services.SiteReserveService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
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
@At("/platform/activity/site/record")
@RequiresAuthentication
public class SiteRecordController {

    @Inject
    private SiteReserveService siteReserveService;

    @At("")
    @Ok("beetl:platform/activity/site/SiteRecord.html")
    @RequiresPermissions("activity.site.record")
    public void index(){

    }

    @At
    @ViReturn
    public Object pageData(String month, String siteType,
                           String searchName, String searchKeyword,
                           int pageNumber, int pageSize, String pageOrderName, String pageOrderBy
    ){
        Cnd cnd = Cnd.NEW();
        // count(sqid) gives the number of reserved days per application. GROUP_CONCAT joins those
        // days in ascending order into concat_day, so an application with three days yields
        // days=3.
        Sql sql = Sqls.create(
                        "SELECT\n" +
                                "    asr.*,\n" +
                                "    asi.`name` site_name,\n" +
                                "    ass.`stateName` state_name,\n" +
                                "    ass.`stateColor` state_color,\n" +
                                "    ass.stateAuditType,\n" +
                                "    count(sqid) days,\n" +
                                "    GROUP_CONCAT(reserve_day order by reserve_day asc) concat_day\n" +
                                "FROM\n" +
                                "    activity_site_reserve asr\n" +
                                "LEFT JOIN\n" +
                                "    activity_site_info asi ON asi.id = asr.site_id\n" +
                                "LEFT JOIN\n" +
                                "    audit_state ass ON ass.stateId = asr.reserve_state\n" +
                                "LEFT JOIN\n" +
                                "    sys_user u on u.id = asr.reserve_person_id\n" +
                                "    $condition\n"
        );
        // Users holding role gh10 see only reservations made by people whose unitid equals their
        // own.
        if (ShiroUtil.hasAnyRoles(new String[]{"gh10"})){
            Sys_user user = (Sys_user) ShiroUtil.getPrincipal();
            cnd.and("u.unitid", "=", user.getUnitid());
        }
        if (Strings.isNotBlank(siteType)){
            cnd.and("asi.typeId", "=", siteType);
        }
        if (Strings.isNotBlank(month)){
            // month is compared with the first seven characters of reserve_day, so it must be
            // written in exactly that prefix format.
            cnd.and("left(reserve_day, 7)", "=", month);
        }
        if (PageUtil.isColumnName(searchName) && Strings.isNotBlank(searchKeyword)){
            // The search column is checked by PageUtil.isColumnName before it is placed into the
            // LIKE clause.
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (PageUtil.isColumnName(pageOrderName)){
            cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
        }else{
            // By default rows are sorted by reservation state ascending, then by the reserving
            // user's unit descending.
            cnd.asc("asr.reserve_state").desc("u.unitid");
        }
        // Grouping by sqid is what makes the count and GROUP_CONCAT columns return per-application
        // values.
        cnd.groupBy("sqid");
        sql.setCondition(cnd);
        return siteReserveService.listPage(pageNumber, pageSize, sql);
    }
}
