/*
 * Adds a paging query over sys_user that returns each row as a map.
 */
package io.v.nutz.sys.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import org.nutz.dao.Condition;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 用户服务
 */
@IocBean(args = "refer:dao")
public class SysUserService extends ViService<Sys_user> {

    public SysUserService(Dao dao) {
        super(dao, Sys_user.class);
    }

    /**
     * 按条件分页查询用户, 每行一个Map
     */
    public Pagination listPageMap(int pageNumber, int pageSize, Condition cnd) {
        // The condition fills $condition, so a where clause built from cnd ends up after FROM
        // sys_user; the inherited listPageMap then pages the SQL.
        return listPageMap(pageNumber, pageSize, Sqls.create("SELECT * FROM sys_user $condition").setCondition(cnd));
    }
}
