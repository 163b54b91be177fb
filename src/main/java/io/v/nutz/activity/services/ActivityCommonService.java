/*
 * Resolves audit state codes from the audit_state table for the site workflow. A site leads to its
 * type's module name, and the module gives its start, next, rejected or approved state by taking
 * the MIN stateId among states of the wanted type. Every query goes through fetchString, which
 * reads the first column as text, and fetchInt converts that text to a number or passes through
 * null.
 */
package io.v.nutz.activity.services;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 场地审核流程: 模块(场地类型)的审核状态, stateAuditType 0 审核中, 1 审核拒绝, 3 审核通过
 */
@IocBean
public class ActivityCommonService {

    @Inject
    private Dao dao;

    /**
     * 场地所属类型的模块名
     */
    public String findModuleNameByActivityId(String siteId) {
        // Joins the site to activity_type through typeId, so a site with no type or no match
        // yields null.
        return fetchString(Sqls.create("SELECT t.moduleName FROM activity_site_info s LEFT JOIN activity_type t ON t.id = s.typeId WHERE s.id = @id")
                .setParam("id", siteId));
    }

    /**
     * 模块的初始状态: 最小的审核中状态码
     */
    public Integer findStartStateCodeByModuleName(String moduleName) {
        // The lowest in-review state of the module is the first step of its workflow.
        return fetchInt(Sqls.create("SELECT MIN(stateId) FROM audit_state WHERE module = @module AND stateAuditType = '0'")
                .setParam("module", moduleName));
    }

    /**
     * 审核后的状态: 通过则进入下一个审核中状态或审核通过状态, 拒绝则进入审核拒绝状态
     */
    public Integer findAfterStateCode(Integer stateCode, Boolean isPass) {
        // Both branches stay inside the current state's module. On pass, the result is the
        // smallest higher stateId that is in review or approved. For example, with states 5(0),
        // 6(0), 7(3) and 8(1), passing 5 gives 6, passing 6 gives 7, and rejecting any of them
        // gives 8. Passing 7 finds nothing and returns null.
        Sql sql = Boolean.TRUE.equals(isPass)
                ? Sqls.create("SELECT MIN(stateId) FROM audit_state WHERE module = (SELECT module FROM audit_state WHERE stateId = @stateId) AND stateId > @stateId AND stateAuditType IN ('0', '3')")
                : Sqls.create("SELECT MIN(stateId) FROM audit_state WHERE module = (SELECT module FROM audit_state WHERE stateId = @stateId) AND stateAuditType = '1'");
        return fetchInt(sql.setParam("stateId", stateCode));
    }

    /**
     * 场地所属模块的审核通过状态码
     */
    public Integer findSuccessStateCode(String siteId) {
        // Runs two queries: one for the site's module name, then one for that module's lowest
        // approved state.
        return fetchInt(Sqls.create("SELECT MIN(stateId) FROM audit_state WHERE module = @module AND stateAuditType = '3'")
                .setParam("module", findModuleNameByActivityId(siteId)));
    }

    private String fetchString(Sql sql) {
        // The string callback keeps the first column of the first row, so MIN over no matching
        // rows gives null here.
        sql.setCallback(Sqls.callback.str());
        dao.execute(sql);
        return sql.getString();
    }

    private Integer fetchInt(Sql sql) {
        String value = fetchString(sql);
        // A null result stays null. A non-numeric value would make Integer.valueOf throw.
        return value == null ? null : Integer.valueOf(value);
    }
}
