/*
 * Generic CRUD and paging service for Sys_union, built by the IoC container with the dao bean.
 */
package io.v.nutz.sys.services;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 工会服务
 */
@IocBean(args = "refer:dao")
public class SysUnionService extends ViService<Sys_union> {

    public SysUnionService(Dao dao) {
        super(dao, Sys_union.class);
    }
}
