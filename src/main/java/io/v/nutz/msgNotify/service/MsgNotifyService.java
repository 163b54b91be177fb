package io.v.nutz.msgNotify.service;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 消息通知服务(控制器注入, 尚无调用)
 */
@IocBean
public class MsgNotifyService {
}
