/*
 * Provides DAO access to ActivityUserScope through the generic service base. It adds a bulk insert
 * that splits a large list into fixed-size slices inside one transaction.
 */
package io.v.nutz.activity.services;

import io.v.nutz.activity.models.ActivityUserScope;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.trans.Trans;

/**
 * 活动参加人员服务
 */
@IocBean(args = "refer:dao")
public class ActivityBasicScopeService extends ViService<ActivityUserScope> {

    private static final int BATCH_SIZE = 500;

    public ActivityBasicScopeService(Dao dao) {
        super(dao, ActivityUserScope.class);
    }

    /**
     * 大批量保存, 每批500条, 同一事务
     */
    public void largeDataInsert(List<ActivityUserScope> list) {
        Trans.exec(() -> {
            // Walks the list in steps of 500. For example, 1200 rows are inserted as 0–500,
            // 500–1000 and 1000–1200, an empty list inserts nothing, and a failure in any slice
            // rolls back all of them.
            for (int i = 0; i < list.size(); i += BATCH_SIZE) {
                dao().insert(list.subList(i, Math.min(i + BATCH_SIZE, list.size())));
            }
        });
    }
}
