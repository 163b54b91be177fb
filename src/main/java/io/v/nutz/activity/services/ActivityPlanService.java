/*
 * Provides DAO access to ActivityPlan and a paged plan query. The query adds year, tissue and name
 * filters to the caller's CndPlus, which it changes in place, and then hands the finished SQL to
 * the inherited listPageMap.
 */
package io.v.nutz.activity.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.activity.models.ActivityPlan;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

/**
 * 活动计划服务
 */
@IocBean(args = "refer:dao")
public class ActivityPlanService extends ViService<ActivityPlan> {

    public ActivityPlanService(Dao dao) {
        super(dao, ActivityPlan.class);
    }

    /**
     * 分页查询计划(年份取计划时间前4位, 名称模糊匹配), cnd 带入调用方的条件(如 ap.type)
     */
    public Pagination pageData(PageForm page, String year, String name, String tissueId, CndPlus cnd) {
        // The $condition placeholder is replaced by the CndPlus through setCondition.
        Sql sql = Sqls.create("SELECT ap.* FROM activity_plan ap $condition");
        // time is a string, so the year is compared on its first four characters. For example,
        // "2023-05-01" matches year "2023".
        cnd.andExcludeEmpty("LEFT(ap.time, 4)", "=", year);
        cnd.andExcludeEmpty("ap.tissueId", "=", tissueId);
        if (Strings.isNotBlank(name)) {
            cnd.where().andLike("ap.name", name);
        }
        // Sorts newest first by the time string. This ordering holds only while all values share
        // one text format.
        cnd.desc("ap.time");
        sql.setCondition(cnd);
        return listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }
}
