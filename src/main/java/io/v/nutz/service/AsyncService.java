package io.v.nutz.service;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 异步任务服务(控制器注入, 尚无调用)
 */
@IocBean
public class AsyncService {
}
