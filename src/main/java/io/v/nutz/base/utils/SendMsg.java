package io.v.nutz.base.utils;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 消息发送(控制器注入, 尚无调用)
 */
@IocBean
public class SendMsg {
}
