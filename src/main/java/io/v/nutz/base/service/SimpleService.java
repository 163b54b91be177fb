/*
 * Exposes ViService's custom-SQL helpers (map rows, paging) as an IoC bean that is not tied to any
 * entity type.
 */
package io.v.nutz.base.service;

import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 面向自定义SQL的简单服务(分页、Map、计数)
 */
@IocBean(args = "refer:dao")
public class SimpleService extends ViService<Object> {

    public SimpleService(Dao dao) {
        super(dao, Object.class);
    }
}
