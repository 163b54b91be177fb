/*
 * Serves the admin screen for activity types and the audit states attached to each type. Reads go
 * straight through the injected Dao: findAll and findOne load types, their audit states and each
 * state's users. Writes and custom SQL go through ActivityTypeService. doHandle creates or edits a
 * type from a JSON string. findMaxStateId and checkStateId help the page pick a state id that is
 * not yet taken.
 */
package io.v.nutz.activity.controller.site;

import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityType;
import io.v.nutz.activity.services.ActivityCommonService;
import io.v.nutz.activity.services.ActivityTypeService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.AuditState;
import io.v.nutz.modules.models.AuditStateUser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/activity/site/type")
public class ActivityTypeController {

    @Inject
    private Dao dao;

    @Inject
    private ActivityTypeService activityTypeService;

    @Inject
    private ActivityCommonService activityCommonService;

    @At("")
    @Ok("beetl:/platform/activity/site/SiteType.html")
    @RequiresPermissions("activity.site.type")
    public void index(HttpServletRequest request){

    }


    @At("/findAll")
    @Ok("json:full")
    @ViReturn
    public Object findAll(){
        // Types come back ordered by sortNum ascending, so the page shows them in their configured
        // order.
        List<ActivityType>  activityTypeList = dao.query(ActivityType.class, Cnd.NEW().asc("sortNum"));
        // The regex limits link loading to the auditStateList field only; the states must be
        // loaded before the loop can load their users.
        dao.fetchLinks(activityTypeList, "^auditStateList$");
        for (ActivityType activityType : activityTypeList) {
            List<AuditState> auditStateList = activityType.getAuditStateList();
            // Second level of the tree: each state of each type gets its auditStateUserList
            // filled.
            dao.fetchLinks(auditStateList, "^auditStateUserList$");
        }
        return activityTypeList;
    }

    @At
    @Ok("json:full")
    @ViReturn
    public Object findOne(String module){
        // 获取 当前模块下的审核状态
        List<AuditState> auditStateList = dao.query(AuditState.class, Cnd.where("module", "=", module));
        // Fills users by matching AuditStateUser.stateId to each state's stateId, issuing one
        // query per state instead of using fetchLinks.
        auditStateList.forEach(v-> v.setAuditStateUserList(dao.query(AuditStateUser.class, Cnd.where("stateId", "=", v.getStateId()))));
        return auditStateList;
    }

    @At("/doHandle")
    @Ok("json:full")
    @ViReturn
    @RequiresPermissions("activity.site.type")
    public Object doHandle(@Param("data") String data){
        // A blank payload is rejected before Json.fromJson is reached.
        if (Strings.isBlank(data)){
            return Result.error("参数错误");
        }
        ActivityType activityType = Json.fromJson(ActivityType.class, data);
        // A null id marks a new type; only then is the module name checked against existing
        // AuditState rows.
        if (null == activityType.getId()){
            int count = dao.count(AuditState.class, Cnd.where("module", "=", activityType.getModuleName()));
            if (count > 0){
                return Result.error("模块名称已存在，换一个试试");
            }
            activityTypeService.add(activityType);
        }else{
            // An existing id is handed to the service as an edit, with no module-name check.
            activityTypeService.edit(activityType);
        }
        return null;
    }

    @At("/delete/?")
    @Ok("json:full")
    @ViReturn
    @RequiresPermissions("activity.site.type")
    public Object delete(Integer id){
        // The record with id 1 can never be removed through this endpoint; any other id is cleared
        // from ActivityType.
        if (id == 1){
            return Result.error("此记录不可删除");
        }
        dao.clear(ActivityType.class, Cnd.where("id", "=", id));
        return null;
    }

    /***
     * 只获取 用户的部分信息
     */
    @At("/findUserList")
    @Ok("json:full")
    @ViReturn
    @RequiresPermissions("activity.site.type")
    public Object findUserList(@Param("keyWords") String[] keyWords){
        // $condition is filled by the Cnd set at the end of the method; only the listed columns
        // leave the user table.
        Sql sql = Sqls.create(
                "SELECT\n" +
                "\tid,\n" +
                "\tusername,\n" +
                "\tloginname,\n" +
                "\tmobile,\n" +
                "\tsex,\n" +
                "\tunitname,\n" +
                "\tunionname,\n" +
                "\tunionid,\n" +
                "\tunitid\n" +
                "FROM\n" +
                "\t`user`\n" +
                "$condition\n"
        );
        Cnd cnd = Cnd.NEW();
        SqlExpressionGroup seg = new SqlExpressionGroup();
        // With no keywords the condition stays empty and every user row is listed.
        if (keyWords != null) {
            for (String keyWord : keyWords) {
                // Each keyword becomes its own (loginname LIKE or username LIKE) group, and the
                // groups are ANDed. For keywords a and b, a row must match a in one of the two
                // columns and also match b in one of them.
                seg.and(new SqlExpressionGroup().andLike("loginname", keyWord).orLike("username", keyWord));
            }
            cnd.and(seg);
        }
        sql.setCondition(cnd);
        return activityTypeService.listMap(sql);
    }

    @At
    @Ok("json:full")
    @ViReturn
    public Object findMaxStateId(){
        return activityTypeService.findMaxStateId();
    }

    @At
    @Ok("json:full")
    @ViReturn
    public Object checkStateId(@Param("stateId") Integer stateId, @Param("stateIndex") Integer stateIndex){
        if (stateId == null){
            return Result.error("参数错误");
        }
        int count = dao.count(AuditState.class, Cnd.where("stateId", "=", stateId));
        // An unused stateId is echoed back unchanged as the answer.
        if (count == 0){
            return Result.success().addData(stateId);
        }
        if (stateIndex == null){
            return Result.error("参数错误");
        }
        // A taken id is replaced by the current maximum plus ten per index; for example, a maximum
        // of 30 and a stateIndex of 2 give 50.
        return Result.success(activityTypeService.findMaxStateId() + (10 * stateIndex));
    }









}
