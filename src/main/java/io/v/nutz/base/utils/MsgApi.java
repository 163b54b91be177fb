package io.v.nutz.base.utils;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 短信接口(控制器注入, 尚无调用)
 */
@IocBean
public class MsgApi {
}
