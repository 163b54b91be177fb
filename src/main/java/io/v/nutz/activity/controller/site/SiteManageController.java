/*
 * Exposes CRUD and paged listing for site records, each delegated to SiteInfoService. The
 * class-level json:full view and authentication requirement apply to every action, and index
 * overrides the view to render the page template. pageData turns its optional filters into a
 * single Cnd before paging.
 */
package io.v.nutz.activity.controller.site;

import io.v.nutz.activity.models.ActivitySiteInfo;
import io.v.nutz.activity.services.SiteInfoService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/activity/site/mange")
@RequiresAuthentication
public class SiteManageController {

    @Inject
    private SiteInfoService siteInfoService;

    @At("")
    @Ok("beetl:platform/activity/site/SiteManage.html")
    @RequiresPermissions("activity.site.manage")
    public void index(){

    }

    @At
    @ViReturn
    public Object pageData(String siteType, Integer year,
                           String searchName, String searchKeyword,
                           int pageNumber, int pageSize, String pageOrderName, String pageOrderBy
    ){
        Cnd cnd = Cnd.NEW();
        // A missing year or 0 skips the filter; otherwise rows are matched on YEAR(create_time).
        if (year != null && year != 0){
            cnd.and("YEAR(create_time)", "=", year);
        }
        if (Strings.isNotBlank(siteType)){
            cnd.and("typeId", "=", siteType);
        }
        // searchName and pageOrderName are inserted as column names, so each is used only after
        // PageUtil.isColumnName accepts it.
        if (PageUtil.isColumnName(searchName) && Strings.isNotBlank(searchKeyword)){
            cnd.where().andLike(searchName, searchKeyword);
        }
        if (PageUtil.isColumnName(pageOrderName)){
            cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
        }else{
            // Without an accepted sort column, the newest records come first.
            cnd.desc("create_time");
        }
        return siteInfoService.listPage(pageNumber, pageSize, cnd);
    }

    @At
    @ViReturn
    @RequiresPermissions("activity.site.manage")
    public Object doAdd(@Param("data") ActivitySiteInfo activitySiteInfo){
        siteInfoService.insert(activitySiteInfo);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("activity.site.manage")
    public Object doEdit(@Param("data") ActivitySiteInfo activitySiteInfo){
        // Fields left null in the posted data keep their stored values instead of being
        // overwritten.
        siteInfoService.updateIgnoreNull(activitySiteInfo);
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("activity.site.manage")
    public Object doDelete(String id){
        siteInfoService.delete(id);
        return null;
    }

    @At
    @ViReturn
    public Object findOneSite(String id){
        return siteInfoService.fetch(id);
    }
}
