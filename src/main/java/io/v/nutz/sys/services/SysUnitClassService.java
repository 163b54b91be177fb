package io.v.nutz.sys.services;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 单位分类服务(控制器注入, 尚无调用)
 */
@IocBean
public class SysUnitClassService {
}
