package io.v.nutz.web.commons.utils;

/**
 * 与 io.v.nutz.util.ShiroUtil 同一实现
 */
public class ShiroUtil extends io.v.nutz.util.ShiroUtil {
}
