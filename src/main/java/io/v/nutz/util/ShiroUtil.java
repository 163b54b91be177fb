/*
 * Reads the current Shiro subject: role checks, plus fields of the principal, which UserRealm sets
 * to the Sys_user. The getters return null when no one is logged in, because the principal is then
 * null.
 */
package io.v.nutz.util;

import io.v.nutz.sys.models.Sys_user;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.lang.Mirror;
import org.nutz.lang.Strings;

/**
 * 当前登录用户(Shiro principal 为 Sys_user)的角色与属性
 */
public class ShiroUtil {

    /**
     * 拥有其中任一角色; 每个参数可为逗号分隔的多个角色代码
     */
    public static boolean hasAnyRoles(String... roles) {
        Subject subject = SecurityUtils.getSubject();
        for (String role : roles) {
            // e.g. hasAnyRoles("a, b", "c") checks a, then b, then c, and stops at the first role
            // held; blank parts are skipped.
            for (String code : Strings.splitIgnoreBlank(role)) {
                if (subject.hasRole(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }

    public static Object getPrincipal() {
        return SecurityUtils.getSubject().getPrincipal();
    }

    /**
     * 当前用户的某个属性, 如 id、unitid、loginname
     */
    public static Object getPrincipalProperty(String property) {
        Object principal = getPrincipal();
        // Reads the named property by reflection, e.g. "loginname" gives the principal's
        // loginname.
        return principal == null ? null : Mirror.me(principal).getValue(principal, property);
    }

    public static String getUserId() {
        Sys_user user = (Sys_user) getPrincipal();
        return user == null ? null : user.getId();
    }

    public static String getUnitId() {
        Sys_user user = (Sys_user) getPrincipal();
        return user == null ? null : user.getUnitid();
    }
}
