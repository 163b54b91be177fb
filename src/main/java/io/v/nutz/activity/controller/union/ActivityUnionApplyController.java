/*
 * Backs the activity application screens: it serves three page templates, proposes the next
 * activity code for a type, and reports per-union headcounts with a quota of half the members.
 * generateActivityCode counts existing ActivityTissue codes that share the same year-and-prefix
 * head. getUnionData picks one of two grouped SQL queries, depending on whether a scope group id
 * is given.
 */
package io.v.nutz.activity.controller.union;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.activity.models.ActivityTissue;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;

import java.util.Calendar;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/activity/apply")
@RequiresAuthentication
public class ActivityUnionApplyController {

    @Inject
    private SimpleService simpleService;
    @Inject
    private BaseService baseService;

    @At("/union")
    @Ok("beetl:platform/activity/union/unionActivityApply.html")
    @RequiresPermissions("activity.union.apply")
    public void unionIndex() {
    }

    @At("/club")
    @Ok("beetl:platform/activity/union/clubActivityApply.html")
    @RequiresPermissions("activity.club.apply")
    public void clubIndex() {
    }

    @At("/school")
    @Ok("beetl:platform/activity/union/schoolActivityApply.html")
    @RequiresPermissions("activity.school.apply")
    public void schoolIndex() {
    }

    /**
     * Maps an activity type code to the two-letter part of an activity code. With a four-digit
     * year the head is six characters, which is what LEFT(activityCode,6) compares against.
     */
    private static final NutMap activityCodeMap = new NutMap() {{
        put("40002", "JC");
        put("40003", "XH");
        put("40001", "GH");
    }};


    @At
    @ViReturn
    public Object generateActivityCode(String activity_type) {
        Cnd cnd = Cnd.NEW();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        cnd.and("LEFT(activityCode,6)", "=", year + activityCodeMap.getString(activity_type));
        // The next code is the count of codes with the same head plus one, padded with zeros to
        // three digits. With four existing type-40002 codes this year, the result ends in JC005.
        // Past 999 the suffix widens to four digits.
        String code = String.format("%03d", baseService.dao().count(ActivityTissue.class, cnd) + 1);
        return year + activityCodeMap.getString(activity_type) + code;
    }

    @At
    @ViReturn
    public Object getUnionData(@Param("activityScopeGroupId") String activityScopeGroupId) {
        // Without a scope group, unionNum is every user of the union, and limitNum is half that
        // count rounded, so 7 members give 4.
        if (StrUtil.isBlank(activityScopeGroupId)) {
            Sql sql = Sqls.create("""
                    SELECT
                    	gh.id,
                    	gh.unionname AS unionName,
                    	count( u.id ) AS unionNum,
                    	ROUND(count( u.id ) * 0.5) AS limitNum
                    FROM
                    	sys_union gh
                    	LEFT JOIN `user` u ON u.unionid = gh.id
                    GROUP BY
                    	gh.id
                    """);
            return simpleService.listMap(sql);
        }
        // With a scope group, unionNum counts only users who are listed in activity_user_scope for
        // that group and belong to the union. limitNum is still half of all union members. The
        // group id is passed in as a bound parameter.
        Sql sql = Sqls.create("""
                SELECT
                	gh.id,
                	gh.unionname AS unionName,
                	( SELECT count( 1 ) FROM `user` WHERE id IN ( SELECT userid FROM activity_user_scope WHERE groupId = @activityScopeGroupId ) AND unionId = gh.id ) as unionNum,
                	ROUND( count( u.id ) * 0.5 ) AS limitNum
                FROM
                	sys_union gh
                	LEFT JOIN `user` u ON u.unionid = gh.id
                GROUP BY
                	gh.id
                """);
        sql.setParam("activityScopeGroupId", activityScopeGroupId);
        return simpleService.listMap(sql);
    }
}
