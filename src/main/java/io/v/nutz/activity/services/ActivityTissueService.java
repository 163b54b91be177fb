/*
 * Manages ActivityTissue together with its participants and goods. The paged list joins union and
 * club names, and edits and deletes run in a transaction. Edits replace both child lists
 * wholesale: clearLinks deletes the old rows by foreign key and insertLinks writes the new ones,
 * with LINKS naming exactly the two @Many fields.
 */
package io.v.nutz.activity.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.activity.models.ActivityTissue;
import io.v.nutz.activity.models.ActivityTissueGoods;
import io.v.nutz.activity.models.ActivityTissuePerson;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.trans.Trans;

/**
 * 工会/俱乐部活动(登记)服务, 活动含参加人员与物品
 */
@IocBean(args = "refer:dao")
public class ActivityTissueService extends ViService<ActivityTissue> {

    /**
     * Anchored regex that matches only the field names tissuePersonList and goods.
     */
    private static final String LINKS = "^(tissuePersonList|goods)$";

    public ActivityTissueService(Dao dao) {
        super(dao, ActivityTissue.class);
    }

    public Pagination pageData(PageForm page, String year, String name, String unionId, Integer type) {
        // Left joins keep activities with no union or club, whose unionname and clubName come back
        // null, and the $condition placeholder receives the CndPlus.
        Sql sql = Sqls.create("""
                SELECT
                	tissue.*,
                	uni.unionname,
                	club.`name` clubName
                FROM
                	activity_tissue tissue
                	LEFT JOIN sys_union uni ON uni.id = tissue.unionId
                	LEFT JOIN sys_club club ON club.id = tissue.clubId
                	$condition
                """);
        CndPlus cnd = CndPlus.create();
        // Filters by the calendar year of the start time, for example year "2024" keeps activities
        // starting in 2024.
        cnd.andExcludeEmpty("YEAR(tissue.startTime)", "=", year);
        cnd.andExcludeEmpty("tissue.unionId", "=", unionId);
        cnd.andExcludeEmpty("tissue.type", "=", type);
        if (Strings.isNotBlank(name)) {
            cnd.where().andLike("tissue.name", name);
        }
        cnd.desc("tissue.startTime");
        sql.setCondition(cnd);
        return listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 修改活动, 参加人员与物品整体替换, 物品带活动编码
     */
    public void doEdit(ActivityTissue tissue) {
        Trans.exec(() -> {
            dao().updateIgnoreNull(tissue);
            // Reads activityCode from the stored row after the update, because the incoming object
            // may not carry it and updateIgnoreNull leaves a null field unchanged.
            String activityCode = fetch(tissue.getId()).getActivityCode();
            if (tissue.getGoods() != null) {
                tissue.getGoods().forEach(v -> v.setActivityCode(activityCode));
            }
            // Clearing must come before insertLinks, otherwise the newly inserted people and goods
            // would be deleted with the old ones.
            clearLinks(tissue.getId());
            // Inserts the current lists under this activity's id. An empty or missing list leaves
            // that side with no rows after the clear.
            dao().insertLinks(tissue, LINKS);
        });
    }

    public void doDelete(String id) {
        Trans.exec(() -> {
            // Child rows are removed first so none are left behind if the activity delete fails
            // and the transaction rolls back.
            clearLinks(id);
            dao().delete(ActivityTissue.class, id);
        });
    }

    public ActivityTissue findOne(String id) {
        // Loads the activity and then fills both linked lists through their foreign keys.
        return dao().fetchLinks(fetch(id), LINKS);
    }

    private void clearLinks(String id) {
        dao().clear(ActivityTissuePerson.class, Cnd.where("tissueId", "=", id));
        dao().clear(ActivityTissueGoods.class, Cnd.where("reid", "=", id));
    }
}
