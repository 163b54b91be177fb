/*
 * Handles the review side of site reservations: a paginated list of applications the current user
 * may audit or has audited, and the review action itself. A user's reviewable applications are
 * those whose reserve_state is one of that user's state ids in audit_state_user. Applications the
 * user already audited are those whose auditList JSON contains an entry with the user's id.
 * doReview moves every day row of an application to the state given by
 * ActivityCommonService.findAfterStateCode and appends an audit entry to each row.
 */
package io.v.nutz.activity.controller.site;

import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivitySiteInfo;
import io.v.nutz.activity.models.ActivitySiteReserve;
import io.v.nutz.activity.services.ActivityCommonService;
import io.v.nutz.activity.services.SiteInfoService;
import io.v.nutz.activity.services.SiteReserveService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.SendMsg;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.msgNotify.service.MsgNotifyService;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/activity/site/review")
@RequiresAuthentication
public class SiteReviewController {

    @Inject
    private SiteInfoService siteInfoService;

    @Inject
    private SiteReserveService siteReserveService;

    @Inject
    private ActivityCommonService activityCommonService;

    @Inject
    private SendMsg sendMsg;

    @Inject
    private MsgApi msgApi;

    @Inject
    private MsgNotifyService msgNotifyService;

    @Inject
    private SysUserService sysUserService;

    @At("")
    @Ok("beetl:platform/activity/site/SiteReview.html")
    @RequiresPermissions("activity.site.review")
    public void index() {

    }


    /**
     * isAudit selects the set: null returns pending and already-audited together, true returns
     * only audited, false returns only pending.
     */
    @At
    @ViReturn
    public Object pageData(String month, String siteType, String searchName, String searchKeyword, int pageNumber, int pageSize, String pageOrderName, String pageOrderBy, Boolean isAudit) {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("""
                SELECT
                    asr.*,
                    asi.`name` site_name,
                    ass.`stateName` state_name,
                    ass.`stateColor` state_color,
                    ass.stateAuditType,
                    count(sqid) days,
                    GROUP_CONCAT(reserve_day order by reserve_day asc) concat_day
                FROM
                    activity_site_reserve asr
                LEFT JOIN
                    activity_site_info asi ON asi.id = asr.site_id
                LEFT JOIN
                    audit_state ass ON ass.stateId = asr.reserve_state
                LEFT JOIN
                    sys_user u on u.id = asr.reserve_person_id
                    $condition
                """);


        // Outside the sysadmin and A06 roles, reservations on sites of typeId 1 are limited to
        // reservers whose unionId matches the caller's; other site types pass through the 1=1
        // branch.
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06")) {
            cnd.and(new Static("if(asi.typeId=1, u.unionId = '" + Vi.getUnionId() + "', 1=1)"));
        }

        // 用来查询当前用户所在的审核状态
        Sql s = Sqls.create("""
                select stateId from audit_state_user where userId=@userId
                """)
                .setParam("userId", ShiroUtil.getPrincipalProperty("id"));
        // These state ids are the audit steps the current user is assigned to.
        List<Record> sList = siteReserveService.list(s);
        List<String> stateList = sList.stream().map(o -> {
            return o.getString("stateId");
        }).collect(Collectors.toList());


        // When isAudit is null, one group ORs the two criteria, so a row shows up if the user
        // audited it or if it currently waits at one of the user's states.
        if (isAudit == null) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            group
                    .and(new Static("JSON_CONTAINS(auditList, JSON_OBJECT('auditUser', '" + ShiroUtil.getPrincipalProperty("id") + "'))"))
                    .or("reserve_state", "in", stateList);

            cnd.and(group);

        } else {
            if (isAudit) {
                // 已审核-数据集合由该用户审核过的所有状态码
                cnd.and(new Static("JSON_CONTAINS(auditList, JSON_OBJECT('auditUser', '" + ShiroUtil.getPrincipalProperty("id") + "'))"));
            } else {
                // 待审核-通过状态码匹配
                cnd.and("reserve_state", "in", stateList);
            }
        }

        if (Strings.isNotBlank(siteType)) {
            cnd.and("asi.typeId", "=", siteType);
        }

        if (Strings.isNotBlank(month)) {
            cnd.and("left(reserve_day, 7)", "=", month);
        }

        if (PageUtil.isColumnName(searchName) && Strings.isNotBlank(searchKeyword)) {
            cnd.where().andLike(searchName, searchKeyword);
        }

        if (PageUtil.isColumnName(pageOrderName)) {
            cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
        } else {
            // The default ordering puts lower reserve_state values first, then groups by reserver
            // unit in descending order.
            cnd.asc("asr.reserve_state").desc("u.unitid");
        }

        // Grouping by sqid makes each page row one application, as on the reservation list.
        cnd.groupBy("sqid");

        sql.setCondition(cnd);
        return siteReserveService.listPage(pageNumber, pageSize, sql);
    }

    /**
     * 审核
     *
     * @param id      预约id
     * @param audit   审核表单内容
     * @param isPass  是否通过
     */
    @At
    @ViReturn
    @RequiresPermissions("activity.site.review")
    public Object doReview(String[] id, Audit audit, Boolean isPass) {
        // 只审核自己所在审核状态的预约
        for (String s : id) {
            // Every id is checked before anything is written, so a single id outside the caller's
            // current states rejects the whole batch unchanged.
            if (siteReserveService.count("audit_state_user", Cnd.where("stateId", "=", siteReserveService.fetch(s).getReserve_state()).and("userId", "=", ShiroUtil.getPrincipalProperty("id"))) == 0) {
                return Result.error("不是此预约当前状态的审核人");
            }
        }

        // 插入审核信息
        siteReserveService.insert(audit);

        // The single audit record inserted above is shared by every application in the batch; its
        // id goes into each appended entry.
        for (String s : id) {
            ActivitySiteReserve fetch = siteReserveService.fetch(s);

            // The state before the transition is kept as the entry's stateCode, so the history
            // records which step was audited.
            Integer stateCode = fetch.getReserve_state();

            Integer afterStateCode = activityCommonService.findAfterStateCode(stateCode, isPass);

            // 查询场地同一次申请的记录
            List<ActivitySiteReserve> reserves = siteReserveService.query(Cnd.NEW().and("sqid", "=", fetch.getSqid()));

            String days = "";

            // 更新审核信息
            for (ActivitySiteReserve siteReserve : reserves) {
                siteReserve.setReserve_state(afterStateCode);
                List<NutMap> auditList = siteReserve.getAuditList();
                // Lang.isEmpty treats null and empty alike, so the first audit of a row starts a
                // fresh list.
                if (Lang.isEmpty(auditList)) {
                    auditList = new ArrayList<>();
                }
                auditList.add(NutMap.NEW()
                        .addv("stateCode", stateCode)
                        .addv("auditId", audit.getId())
                        .addv("auditUser", ShiroUtil.getPrincipalProperty("id"))
                        .addv("auditState", isPass)
                        .addv("auditOption", audit.getAuditOpinion())
                );
                siteReserve.setAuditList(auditList);
                // Each day is followed by a comma, e.g. "a,b," for two rows; the trailing comma is
                // trimmed below to give "a,b".
                days = days + siteReserve.getReserve_day() + ",";
                siteReserveService.update(siteReserve);
            }

            // 日期拼接
            days = days.substring(0, days.length() - 1);

            // 查询审核通过状态码
            Integer successCode = activityCommonService.findSuccessStateCode(fetch.getSite_id());
            // 申请已最终审核通过时，组装给申请教师的通知
            ActivitySiteInfo siteInfo = siteInfoService.fetch(fetch.getSite_id());
            // The branches split on final approval. Final approval on a typeId 1 site prepares the
            // reserver-facing text. Any non-final state looks up the next auditors. A final
            // approval on another site type takes neither branch.
            if (afterStateCode.equals(successCode) && siteInfo.getTypeId() == 1) {
                String s1 = "%s老师您好！您提交的%s使用申请已通过审批，如有疑问，欢迎咨询校工会。".formatted(
                        fetch.getReserve_person(),
                        siteInfo.getName()
                );
                Sys_user sys_user = sysUserService.dao().fetch(Sys_user.class, fetch.getReserve_person_id());
            } else if (!afterStateCode.equals(successCode)) {
                // 不是最终通过状态码，组装给下一级审核人的通知
                Sql sql = Sqls.create("""
                        select userId,u.loginname,u.username from audit_state_user asu
                        left join `user` u on u.id = asu.userId left join audit_state s on s.stateId=asu.stateId $condition
                        """);
                // The next auditors are the users assigned to afterStateCode, limited to
                // stateAuditType 0. For the infantRoom module they are also filtered by the
                // reviewer's own unitid.
                Cnd cnd = Cnd.NEW();
                cnd.and("asu.stateId", "=", afterStateCode);
                cnd.and("s.stateAuditType", "=", "0");

                String moduleName = activityCommonService.findModuleNameByActivityId(fetch.getSite_id());

                if ("infantRoom".equals(moduleName)) {
                    // 该模块只取本单位的审核人
                    String unitId = ShiroUtil.getPrincipalProperty("unitid").toString();
                    cnd.and("u.unitid", "=", unitId);
                }
                sql.setCondition(cnd);

                List<Record> list = siteReserveService.list(sql);
                for (Record item : list) {
                    String s1 = "%s老师您好！%s老师预约%s日使用%s，请您通过门户网站或企业微信登录智慧工会平台进行审核。".formatted(
                            item.getString("username"),
                            fetch.getReserve_person(),
                            days,
                            siteInfo.getName()
                    );
                }
            }
        }

        return null;

    }
}
