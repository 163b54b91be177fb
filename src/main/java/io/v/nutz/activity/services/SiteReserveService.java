/*
 * Gives ActivitySiteReserve the inherited CRUD and paging of ViService. The IoC container builds
 * it with the dao bean as its only argument.
 */
package io.v.nutz.activity.services;

import io.v.nutz.activity.models.ActivitySiteReserve;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 场地预约服务
 */
@IocBean(args = "refer:dao")
public class SiteReserveService extends ViService<ActivitySiteReserve> {

    public SiteReserveService(Dao dao) {
        super(dao, ActivitySiteReserve.class);
    }
}
