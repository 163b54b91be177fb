/*
 * Generic CRUD and paging service for Sys_unit, built by the IoC container with the dao bean.
 */
package io.v.nutz.sys.services;

import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 单位服务
 */
@IocBean(args = "refer:dao")
public class SysUnitService extends ViService<Sys_unit> {

    public SysUnitService(Dao dao) {
        super(dao, Sys_unit.class);
    }
}
