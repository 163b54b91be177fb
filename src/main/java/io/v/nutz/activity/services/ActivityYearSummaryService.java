/*
 * Provides the generic entity service for ActivityYearSummary rows. The IoC container builds it as
 * a bean and passes the dao bean to it.
 */
package io.v.nutz.activity.services;

import io.v.nutz.activity.models.ActivityYearSummary;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 年度总结服务
 */
@IocBean(args = "refer:dao")
public class ActivityYearSummaryService extends ViService<ActivityYearSummary> {

    public ActivityYearSummaryService(Dao dao) {
        super(dao, ActivityYearSummary.class);
    }
}
