package io.v.nutz.base.utils;

import cn.hutool.http.HttpUtil;

import java.util.Map;

import org.nutz.boot.AppContext;

/**
 * 短信网关: 按模板发送短信, 网关地址取配置 sms.url
 */
public class RCSCloudAPI {

    /**
     * @param tplId   模板id
     * @param mobile  手机号
     * @param content 模板参数, 如 @1@=xx
     * @param extno   扩展号
     * @return 网关应答
     */
    public static String sendTplSms(String tplId, String mobile, String content, String extno) {
        String url = AppContext.getDefault().getConf().get("sms.url");
        return HttpUtil.post(url, Map.of("tplid", tplId, "mobile", mobile, "content", content, "extno", extno));
    }
}
