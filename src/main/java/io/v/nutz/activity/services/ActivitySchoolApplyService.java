/*
 * Provides DAO access to ActivitySchoolApply through the generic service base, with no extra
 * methods.
 */
package io.v.nutz.activity.services;

import io.v.nutz.activity.models.ActivitySchoolApply;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 活动报名服务
 */
@IocBean(args = "refer:dao")
public class ActivitySchoolApplyService extends ViService<ActivitySchoolApply> {

    public ActivitySchoolApplyService(Dao dao) {
        super(dao, ActivitySchoolApply.class);
    }
}
