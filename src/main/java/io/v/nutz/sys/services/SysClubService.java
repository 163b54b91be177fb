/*
 * Generic CRUD and paging service for Sys_club, built by the IoC container with the dao bean.
 */
package io.v.nutz.sys.services;

import io.v.nutz.sys.models.Sys_club;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 俱乐部服务
 */
@IocBean(args = "refer:dao")
public class SysClubService extends ViService<Sys_club> {

    public SysClubService(Dao dao) {
        super(dao, Sys_club.class);
    }
}
