/*
 * A generic entity service built on BaseServiceImpl, which subclasses configure only by passing
 * their entity class. The constructor fixes the entity type. The methods add custom-SQL results
 * returned as NutMap rows, and paging driven by a PageForm.
 */
package io.v.nutz.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Condition;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

/**
 * 通用实体服务: 每个实体一个IOC bean(见 ioc/services.js), 也是各业务服务的基类
 */
public class ViService<T> extends BaseServiceImpl<T> {

    public ViService(Dao dao, Class<T> entityClass) {
        super(dao);
        setEntityType(entityClass);
    }

    /**
     * 自定义SQL, 每行一个NutMap; 条件带分页(Cnd.limit)时按其分页
     */
    public List<NutMap> listMap(Sql sql) {
        // Only a Cnd bound to the $condition var with a pager set turns on paging, e.g.
        // Cnd.where(...).limit(2, 10); any other condition runs unpaged.
        if (sql.vars().get("condition") instanceof Cnd cnd && cnd.getPager() != null) {
            sql.setPager(cnd.getPager());
        }
        // The maps callback turns every result row into a map, which getList then returns as
        // NutMap.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    /**
     * 自定义SQL, 取第一行(无结果为null)
     */
    public NutMap fetch(Sql sql) {
        // The map callback keeps a single row, so getObject gives that row or null.
        sql.setCallback(Sqls.callback.map());
        dao().execute(sql);
        return sql.getObject(NutMap.class);
    }

    /**
     * 按分页表单分页查询实体
     */
    public Pagination list(PageForm pageForm, Condition cnd) {
        return listPage(pageForm.getPageNumber(), pageForm.getPageSize(), cnd);
    }

    /**
     * 按分页表单分页查询自定义SQL
     */
    public Pagination list(PageForm pageForm, Sql sql) {
        return listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
}
