/*
 * Authenticates logins against sys_user and builds each user's roles and permissions for Shiro.
 * Login finds the user by loginname, loads its unit and union links, and hands Shiro the stored
 * hash and salt. The matcher set in the constructor hashes the submitted password the same way and
 * compares the two. Authorization runs two queries on sys_user_role, keyed by the principal's id.
 */
package io.v.nutz.sys.shiro;

import io.v.nutz.sys.models.Sys_user;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 登录认证(sys_user, 密码为加盐 SHA-256 迭代1024次), 角色取 sys_role.code, 权限取 sys_role_permission
 */
@IocBean
public class UserRealm extends AuthorizingRealm {

    @Inject
    private Dao dao;

    public UserRealm() {
        // Must match how passwords are stored: AppTest builds them with Sha256Hash(pw, salt,
        // 1024). Changing the algorithm or the iteration count would stop existing passwords from
        // matching.
        HashedCredentialsMatcher matcher = new HashedCredentialsMatcher("SHA-256");
        matcher.setHashIterations(1024);
        setCredentialsMatcher(matcher);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        String loginname = ((UsernamePasswordToken) token).getUsername();
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", loginname));
        if (user == null) {
            // An unknown login name fails here; a wrong password fails later, in the matcher.
            throw new UnknownAccountException(loginname);
        }
        // The regex picks only the unit and union links, so the principal carries both for the
        // whole session.
        dao.fetchLinks(user, "^(unit|union)$");
        // The whole Sys_user becomes the principal, which ShiroUtil and Vi cast back to Sys_user.
        return new SimpleAuthenticationInfo(user, user.getPassword(), ByteSource.Util.bytes(user.getSalt()), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        Sys_user user = (Sys_user) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // Roles are the sys_role.code values reached through the user's sys_user_role rows.
        info.setRoles(new HashSet<>(Arrays.asList(query("SELECT r.code FROM sys_user_role ur JOIN sys_role r ON r.id = ur.roleId WHERE ur.userId = @userId", user))));
        // DISTINCT collapses a permission granted by more than one of the user's roles.
        info.setStringPermissions(new HashSet<>(Arrays.asList(query("SELECT DISTINCT p.permission FROM sys_user_role ur JOIN sys_role_permission p ON p.roleId = ur.roleId WHERE ur.userId = @userId", user))));
        return info;
    }

    private String[] query(String sqlStr, Sys_user user) {
        Sql sql = Sqls.queryString(sqlStr).setParam("userId", user.getId());
        dao.execute(sql);
        return (String[]) sql.getResult();
    }
}
