/*
 * Finds the logged-in user's union and clubs, and wraps conditional Cnd building. The union id
 * comes straight from the Shiro principal. Club ids are queried from sys_club_user for the current
 * user id on each call, so the instance methods need the injected dao and a logged-in subject.
 */
package io.v.nutz.base.utils;

import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 当前用户所属工会/俱乐部, 以及条件拼装工具
 */
@IocBean
public class Vi {

    @Inject
    private Dao dao;

    /**
     * 当前用户所属工会id
     */
    public static String getUnionId() {
        Sys_user user = (Sys_user) ShiroUtil.getPrincipal();
        return user == null ? null : user.getUnionId();
    }

    /**
     * 值不为空时追加条件
     */
    public static void cndPlus(Cnd cnd, String name, String op, Object value) {
        cnd.andEX(name, op, value);
    }

    /**
     * 当前用户所在的俱乐部id(多个取第一个)
     */
    public String getClubId() {
        List<String> ids = clubIds();
        // The query has no ORDER BY, so "first" means whichever row the database returns first.
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * 当前用户所在俱乐部id串, 形如 'a','b', 用作 in 条件的值
     */
    public String getMangeClubStr() {
        List<String> ids = clubIds();
        // With no clubs it returns '' so an in (...) clause still has a value; each id is escaped
        // and quoted, e.g. ids a and b give 'a','b'.
        return ids.isEmpty() ? "''" : ids.stream().map(id -> "'" + Sqls.escapeSqlFieldValue(id) + "'").collect(Collectors.joining(","));
    }

    private List<String> clubIds() {
        Sql sql = Sqls.queryString("SELECT clubid FROM sys_club_user WHERE userid = @userId").setParam("userId", ShiroUtil.getUserId());
        dao.execute(sql);
        return Arrays.asList((String[]) sql.getResult());
    }
}
