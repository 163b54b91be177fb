/*
 * A generic service bound to Object instead of an entity. It is registered under the bean name
 * baseService, with the dao bean as its argument.
 */
package io.v.nutz.base.service;

import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 不绑定实体的通用服务(bean baseService), 同时是 cn.wizzer.framework.base.service.BaseService
 */
@IocBean(name = "baseService", args = "refer:dao")
public class BaseService extends ViService<Object> {

    public BaseService(Dao dao) {
        super(dao, Object.class);
    }
}
