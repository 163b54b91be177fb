/*
 * Binds the generic ViService to ActivitySiteInfo, so callers get CRUD and paging for that entity
 * through one IoC bean.
 */
package io.v.nutz.activity.services;

import io.v.nutz.activity.models.ActivitySiteInfo;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 场地信息服务
 */
@IocBean(args = "refer:dao")
public class SiteInfoService extends ViService<ActivitySiteInfo> {

    public SiteInfoService(Dao dao) {
        super(dao, ActivitySiteInfo.class);
    }
}
