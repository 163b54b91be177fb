/*
 * Serves the admin pages that build activity participant lists. One shared condition builder,
 * getCnd, turns the request filters into a Nutz Cnd, and three actions reuse it: pageData pages
 * through matching users, doSetActivityUser saves them into a participant group, and doExportUser
 * writes them to an Excel sheet. doImport checks an uploaded sheet's login names against sys_user
 * and stores the matches in a Redis list that expires after 180 seconds. It returns that list's
 * key, which the three filter actions accept as existsLoginNameRedisKey to narrow results to the
 * imported people, and clearSearchCnd deletes it. The remaining actions give the page its group
 * list, role flags, role list and column metadata.
 */
package io.v.nutz.activity.controller.basic;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityUserCnd;
import io.v.nutz.activity.models.ActivityUserScope;
import io.v.nutz.activity.services.ActivityBasicScopeService;
import io.v.nutz.activity.template.UserTemp;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_role;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.integration.jedis.RedisService;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
@At("/platform/activity/basic/scope")
@Ok("json:full")
public class ActivityBasicScopeController {

    private static final Logger log = LoggerFactory.getLogger(ActivityBasicScopeController.class);

    /** doImport 存放匹配工号的 redis key 的前缀 */
    private static final String IMPORT_KEY = "ActivityBasicScopeController.doImport.";

    /**
     * Runs the paged, map and count queries, so pageData returns a page shaped by PageForm rather
     * than a raw list.
     */
    @Inject
    private SimpleService simpleService;

    /**
     * Holds the imported login-name lists between doImport and the filter actions, keyed by the
     * string doImport returns.
     */
    @Inject
    private RedisService redisService;

    /**
     * Handles the bulk insert of large participant lists and the column-metadata query.
     */
    @Inject
    private ActivityBasicScopeService activityBasicScopeService;

    /**
     * Used directly where a query needs an entity callback or a raw result, as in
     * doSetActivityUser and doImport.
     */
    @Inject
    private Dao dao;

    /**
     * 函数功能: 跳转某参加人员页面.
     *
     */
    @At("")
    @Ok("beetl:platform/activity/basic/ActivityScope.html")
    @RequiresPermissions("activity.basic.scope")
    public void index() {
    }

    /**
     * 函数功能: 分页获取后台符合条件用户列表.
     *
     * @param pageForm           pageForm
     * @param unionId            所属工会id
     * @param unitId             所属单位id
     * @param personTypes        人员类型
     * @param userStates         用户状态
     * @param memberTypes        会员类型
     * @param sexTypes           性别
     * @param age                年龄
     * @param teacherMeetingId   所属教代会代表团id
     * @param roleIds            所属角色id
     * @param userId             某用户id
     * @param reverseSelection   反向选择
     * @param activityUserCndStr 字段筛选条件
     * @return
     */
    @At
    @ViReturn
    @POST
    @RequiresPermissions("activity.basic.scope")
    public Object pageData(PageForm pageForm,
                           @Param("unionId") String unionId,
                           @Param("unitId") String unitId,
                           @Param("personTypes") String[] personTypes,
                           @Param("userStates") String[] userStates,
                           @Param("memberTypes") String[] memberTypes,
                           @Param("sexTypes") String[] sexTypes,
                           @Param("age") String[] age,
                           @Param("teacherMeetingId") String teacherMeetingId,
                           @Param("roleIds") String[] roleIds,
                           @Param("userId") String[] userId,
                           @Param("clubId") String clubId,
                           @Param("reverseSelection") boolean reverseSelection,
                           @Param("activityGroupId") Integer activityGroupId,
                           @Param("activityUserCnd") String activityUserCndStr,
                           @Param("existsLoginNameRedisKey") String existsLoginNameRedisKey) {
        // 构建查询sql
        Sql sql = Sqls.create("SELECT\n" +
                "    DISTINCT(u.id) as id,\n" +
                "	u.loginname AS loginName,\n" +
                "	u.username AS userName,\n" +
                "	u.sex,\n" +
                "	u.birthday,\n" +
                "	u.mobile,\n" +
                "	u.personType,\n" +
                "	u.userState,\n" +
                "	u.unitname AS unitName,\n" +
                "	u.unionname AS unionName,\n" +
                "	TIMESTAMPDIFF(YEAR, u.birthday, CURDATE()) AS age\n" +
                "FROM\n" +
                "	`user` u\n" +
                "LEFT JOIN sys_user_role sur on sur.userid = u.id\n" +
                "LEFT JOIN sys_club_user clubuser ON clubuser.userid=u.id\n" +
                "$condition\n");
        // Condition building and the paged query share one try, so an exception from either
        // becomes a Result.error instead of reaching the framework.
        try {
            // This pageForm is the same one later passed to simpleService.list, so getCnd can
            // apply its ordering here while paging is handled there.
            Cnd cnd = getCnd(pageForm, unionId, unitId, personTypes, userStates, memberTypes, sexTypes, age, teacherMeetingId, roleIds, userId, clubId, reverseSelection, activityGroupId, activityUserCndStr);
            // 匹配导入的用户
            if (StrUtil.isNotBlank(existsLoginNameRedisKey)) {
                // The range 0 to -1 reads the whole Redis list. If the key has expired the list
                // comes back empty, and the clause then matches nobody.
                List<String> loginNames = redisService.lrange(existsLoginNameRedisKey, 0, -1);
                // The list is attached with AND, so the imported names narrow the other filters
                // rather than replacing them.
                cnd.and("u.loginname", "in", loginNames);
            }
            // The Cnd fills the $condition placeholder, which carries WHERE, ORDER BY and any
            // GROUP BY clause built earlier.
            sql.setCondition(cnd);
            // DISTINCT(u.id) in the SELECT collapses the duplicate rows that the role and club
            // LEFT JOINs produce when one user has several roles or clubs.
            return simpleService.list(pageForm, sql);
        } catch (NumberFormatException e) {
            // Only this branch adds a hint asking for a numeric value; every other failure returns
            // just the exception message.
            return Result.error(e.getMessage() + "请输入数字类型的值");
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    /**
     * 保存用户参加人员(分组返回groupId)
     *
     * @param pageForm           pageForm
     * @param unionId            所属工会id
     * @param unitId             所属单位id
     * @param personTypes        人员类型
     * @param userStates         用户状态
     * @param memberTypes        会员类型
     * @param sexTypes           性别
     * @param age                年龄
     * @param setGroupType       分组类型
     * @param setGroupId         分组id
     * @param setGroupName       分组名称
     * @param teacherMeetingId   所属教代会代表团id
     * @param roleIds            所属角色id
     * @param userId             某用户id
     * @param reverseSelection   反向选择
     * @param activityGroupId    活动参加人员id
     * @param activityUserCndStr 字段筛选条件
     * @return
     */
    @At
    @ViReturn
    @POST
    @RequiresPermissions("activity.basic.scope")
    public Object doSetActivityUser(PageForm pageForm,
                                    @Param("unionId") String unionId,
                                    @Param("unitId") String unitId,
                                    @Param("personTypes") String[] personTypes,
                                    @Param("userStates") String[] userStates,
                                    @Param("memberTypes") String[] memberTypes,
                                    @Param("sexTypes") String[] sexTypes,
                                    @Param("age") String[] age,
                                    @Param("activityGroupId") Integer activityGroupId,
                                    @Param("setGroupType") Integer setGroupType,
                                    @Param("setGroupId") Integer setGroupId,
                                    @Param("setGroupName") String setGroupName,
                                    @Param("teacherMeetingId") String teacherMeetingId,
                                    @Param("roleIds") String[] roleIds,
                                    @Param("userId") String[] userId,
                                    @Param("clubId") String clubId,
                                    @Param("reverseSelection") boolean reverseSelection,
                                    @Param("activityUserCnd") String activityUserCndStr,
                                    @Param("existsLoginNameRedisKey") String existsLoginNameRedisKey) {
        // 构建查询sql
        Sql sql = Sqls.create("SELECT DISTINCT\n" +
                "	( u.id ) AS userId\n" +
                "FROM\n" +
                "	`user` u\n" +
                "	LEFT JOIN sys_user_role sur ON sur.userid = u.id\n" +
                "	LEFT JOIN sys_club_user clubuser ON clubuser.userid=u.id\n" +
                "$condition\n");
        // No try here, so a failure while building the condition propagates out of the action.
        Cnd cnd = getCnd(pageForm, unionId, unitId, personTypes, userStates, memberTypes, sexTypes, age, teacherMeetingId, roleIds, userId, clubId, reverseSelection, activityGroupId, activityUserCndStr);
        // 匹配导入的用户
        if (StrUtil.isNotBlank(existsLoginNameRedisKey)) {
            List<String> loginNames = redisService.lrange(existsLoginNameRedisKey, 0, -1);
            // Same Redis narrowing as pageData, so the saved set matches what the page showed for
            // the same parameters.
            cnd.and("u.loginname", "in", loginNames);
        }
        sql.setCondition(cnd);
        // The entities callback, together with the entity set on the next line, maps each row's
        // userId column onto an ActivityUserScope object.
        sql.setCallback(Sqls.callback.entities());
        sql.setEntity(dao.getEntity(ActivityUserScope.class));

        dao.execute(sql);
        // Each element starts with only userId filled in; the group fields and creator are set in
        // the loop below.
        List<ActivityUserScope> list = sql.getList(ActivityUserScope.class);
        // Stays 0 unless a new group is being created. Example: if max(groupId) is 7, the new
        // group gets id 8.
        int maxCount = 0;
        NutMap groupMap = null;
        // setGroupType picks the mode: 1 adds everyone to the existing group setGroupId and reuses
        // its stored name; 2 opens a new group named setGroupName.
        if (setGroupType == 1) {
            // 加入已有分组, 取其分组名称
            groupMap = simpleService.fetch(Sqls.create("select groupName from activity_user_scope where groupId = @groupId").setParam("groupId", setGroupId));
        } else if (setGroupType == 2) {
            // 新建分组, 取当前最大分组id
            maxCount = simpleService.count(Sqls.create("select max(groupId) from activity_user_scope"));
        }

        // Every row in one call gets the same group id and name, and the current user as creator,
        // which is what getActivityUserScopeGroup later filters on.
        for (ActivityUserScope userScope : list) {
            if (setGroupType == 1) {
                userScope.setGroupId(setGroupId);
                userScope.setGroupName(groupMap.getString("groupName"));
            } else if (setGroupType == 2) {
                // The new id is computed once before the loop, so all rows of this call share it.
                userScope.setGroupId(maxCount + 1);
                userScope.setGroupName(setGroupName);
            }
            // 设置操作人id
            userScope.setCreator((String) ShiroUtil.getPrincipalProperty("id"));
        }

        // 开始执行保存
        if (list.size() < 500) {
            // Lists under 500 rows go in with a single dao.insert; larger lists go through
            // activityBasicScopeService.largeDataInsert instead.
            dao.insert(list);
            // The caller gets back the id of the group the users were put in, either the existing
            // one or the new max+1.
            return setGroupType == 1 ? setGroupId : maxCount + 1;
        }
        ///////////////////////////////////////////////////////////////// 超过500条数据的保存操作 ////////////////////////////////////////////////////////////////////////
        activityBasicScopeService.largeDataInsert(list);
        // Same return value as the small-list path, so callers don't need to know which insert
        // path ran.
        return setGroupType == 1 ? setGroupId : maxCount + 1;
    }

    /**
     * 获取全部参加人员分组id和名称
     *
     * @return
     */
    @At
    @ViReturn
    public Object getActivityUserScopeGroup() {
        // One row per group comes back because of the groupBy added below. Rows with a null id or
        // name are left out, since they don't belong to a named group.
        Sql sql = Sqls.create("SELECT\n" +
                "	groupId,\n" +
                "	groupName\n" +
                "FROM\n" +
                "	activity_user_scope\n" +
                "$condition\n");
        // Users holding sysadmin, H06 or H10 get no creator filter. A user without those roles but
        // with H04 or club01 sees only the groups they created.
        Cnd cnd = Cnd.NEW();
        if (!ShiroUtil.hasAnyRoles("sysadmin,H06,H10")) {
            // 超级管理员跳过
            if (ShiroUtil.hasAnyRoles(new String[]{"H04", "club01"})) {
                // 分工会的创建者
                cnd.and("creator", "=", ShiroUtil.getPrincipalProperty("id"));
            }
        }
        // The null value is paired with the IS NOT operator.
        cnd.and("groupId", "IS NOT", null);
        cnd.and("groupName", "IS NOT", null);
        // Grouping on groupId alone collapses each group's many member rows into one id/name pair.
        cnd.groupBy("groupId");
        sql.setCondition(cnd);
        // Returns plain maps with the keys groupId and groupName.
        return simpleService.listMap(sql);
    }

    /**
     * 判断某人是否在整个名单中
     *
     * @param userId          用户id
     * @param activityGroupId 活动id
     * @return 是返回1
     */
    @At
    @ViReturn
    public Object getScopeUser(String activityGroupId, @Param("userId") String userId) {
        // Without a userId parameter the check runs for the logged-in user.
        final String userid = StrUtil.isNotBlank(userId) ? userId : io.v.nutz.util.ShiroUtil.getUserId();
        // Counts matching rows rather than returning a boolean, so 0 means the user is not in the
        // group.
        return simpleService.dao().count(ActivityUserScope.class, Cnd.where("groupId", "=", activityGroupId).and("userId", "=", userid));
    }

    /**
     * 根据菜单ID获取角色列表
     *
     * @param menuId 菜单ID
     * @return 角色列表
     */
    @At
    @ViReturn
    public Object getRoleListByMenuId(String menuId) {
        // The menuId value is matched against the system_name column, and results are sorted by
        // code in descending order.
        return simpleService.dao().query(Sys_role.class, Cnd.where("system_name", "=", menuId).desc("code"));
    }

    /**
     * 获取权限和工会ID
     *
     * @return
     */
    @At
    @ViReturn
    public Object getRolesAndUnion() {
        // The double braces create an anonymous NutMap subclass whose initializer fills in every
        // key when the object is built.
        return new NutMap() {{
            addv("is_H10", ShiroUtil.hasRole("H10"));
            addv("is_A06", ShiroUtil.hasRole("A06"));
            addv("is_H04", ShiroUtil.hasRole("H04"));
            // The is_H02 key reports whether the user holds the club01 role, not a role named H02.
            addv("is_H02", ShiroUtil.hasRole("club01"));
            addv("is_H03", ShiroUtil.hasRole("H03"));
            addv("is_sysadmin", ShiroUtil.hasRole("sysadmin"));
            addv("unionid", Vi.getUnionId());
        }};
    }

    /**
     * Returns the name, type, maximum length and comment of each sys_user column, read from
     * INFORMATION_SCHEMA. On failure it logs the error and returns Result.error.
     */
    @At
    @ViReturn
    public Object getUserTableColumnInfo() {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "    COLUMN_NAME,\n" +
                    "    DATA_TYPE,\n" +
                    "    CHARACTER_MAXIMUM_LENGTH,\n" +
                    "    COLUMN_COMMENT\n" +
                    "FROM INFORMATION_SCHEMA.COLUMNS\n" +
                    "    WHERE TABLE_NAME = 'sys_user'\n" +
                    "    AND TABLE_SCHEMA = 'union_njust'\n");
            return activityBasicScopeService.listMap(sql);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            return Result.error(e.getMessage());
        }
    }

    /**
     * 导出符合条件的用户
     *
     * @param pageForm           pageForm
     * @param unionId            所属工会id
     * @param unitId             所属单位id
     * @param personTypes        人员类型
     * @param userStates         用户状态
     * @param memberTypes        会员类型
     * @param sexTypes           性别
     * @param age                年龄
     * @param teacherMeetingId   所属教代会代表团id
     * @param roleIds            所属角色id
     * @param userId             某用户id
     * @param reverseSelection   反向选择
     * @param activityUserCndStr 字段筛选条件
     * @param response           resp
     */
    @At
    @ViReturn
    @Ok("void")
    @RequiresPermissions("activity.basic.scope")
    public void doExportUser(PageForm pageForm,
                             @Param("props") String props,
                             @Param("unionId") String unionId,
                             @Param("unitId") String unitId,
                             @Param("personTypes") String[] personTypes,
                             @Param("userStates") String[] userStates,
                             @Param("memberTypes") String[] memberTypes,
                             @Param("sexTypes") String[] sexTypes,
                             @Param("age") String[] age,
                             @Param("teacherMeetingId") String teacherMeetingId,
                             @Param("roleIds") String[] roleIds,
                             @Param("userId") String[] userId,
                             @Param("clubId") String clubId,
                             @Param("reverseSelection") boolean reverseSelection,
                             @Param("activityGroupId") Integer activityGroupId,
                             @Param("activityUserCnd") String activityUserCndStr,
                             @Param("existsLoginNameRedisKey") String existsLoginNameRedisKey,
                             HttpServletResponse response) {
        // 构建查询sql
        Sql sql = Sqls.create("SELECT\n" +
                "     DISTINCT(u.id) as id,\n" +
                " 	u.loginname AS loginName,\n" +
                " 	u.username AS userName,\n" +
                " 	u.sex,\n" +
                " 	u.birthday,\n" +
                " 	u.mobile,\n" +
                " 	u.personType,\n" +
                " 	u.userState,\n" +
                " 	u.unitname AS unitName,\n" +
                " 	u.unionname AS unionName,\n" +
                " 	TIMESTAMPDIFF(YEAR, u.birthday, CURDATE()) AS age\n" +
                " FROM\n" +
                " 	`user` u\n" +
                " LEFT JOIN sys_user_role sur on sur.userid = u.id\n" +
                " LEFT JOIN sys_club_user clubuser ON clubuser.userid=u.id\n" +
                " $condition\n");
        try {
            Cnd cnd = getCnd(pageForm, unionId, unitId, personTypes, userStates, memberTypes, sexTypes, age, teacherMeetingId, roleIds, userId, clubId, reverseSelection, activityGroupId, activityUserCndStr);
            // 匹配导入的用户
            if (StrUtil.isNotBlank(existsLoginNameRedisKey)) {
                List<String> loginNames = redisService.lrange(existsLoginNameRedisKey, 0, -1);
                cnd.and("u.loginname", "in", loginNames);
            }
            sql.setCondition(cnd);
            // 查询数据
            List<NutMap> map = simpleService.listMap(sql);

            // Column definitions are built at runtime from the props parameter rather than from an
            // annotated class.
            List<ExcelExportEntity> entityList = new ArrayList<>();
            // The first column is a row counter: the isAddIndex format makes the exporter number
            // the rows itself, and "no" never needs to exist in the data.
            ExcelExportEntity no = new ExcelExportEntity("序号", "no", 10);
            no.setFormat("isAddIndex");
            entityList.add(no);
            // props must be a JSON object mapping a result key to a header title. Example:
            // {"loginName":"工号","userName":"姓名"} adds two columns after the counter.
            Map<String, String> propMap = Json.fromJson(Map.class, props);
            // Each key must match a column alias in the SELECT above, such as loginName or age, or
            // that column comes out empty. Each of these columns is 40 wide.
            propMap.forEach((k, v) -> entityList.add(new ExcelExportEntity(v, k, 40)));

            // Called before anything is written to the output stream so the response goes out as
            // the named .xls download.
            ViTool.excelResponse(response, "人员名单.xls");
            // A default ExportParams with no title, and each NutMap row supplies its values by
            // key.
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, map);
            // Only IOException is caught here, and it is just printed, so the client gets no error
            // body in that case.
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 组装获取用户的查询条件
     */
    private Cnd getCnd(PageForm pageForm,
                       String unionId,
                       String unitId,
                       String[] personTypes,
                       String[] userStates,
                       String[] memberTypes,
                       String[] sexTypes,
                       String[] age,
                       String teacherMeetingId,
                       String[] roleIds,
                       String[] userId,
                       String clubId,
                       boolean reverseSelection,
                       Integer activityGroupId,
                       String activityUserCndStr) {
        // 判断该操作是IN还是NIN
        String IN_OR_NIN_OP = reverseSelection ? "NOT IN" : "IN";
        // 判断该操作是相等还是不相等
        String EQ_OR_NEQ_OP = reverseSelection ? "!=" : "=";
        // 工会对象的Cnd
        Cnd cnd = Cnd.NEW();

        // 按照是否正序或逆序排列
        if (PageUtil.isColumnName(pageForm.getPageOrderName()) && StrUtil.isNotBlank(pageForm.getPageOrderBy())) {
            // Only pageOrderBy "ascending", in any letter case, gives ASC; any other non-blank
            // value gives DESC.
            cnd.orderBy(pageForm.getPageOrderName(), pageForm.getPageOrderBy().equalsIgnoreCase("ascending") ? "ASC" : "DESC");
        }
        // This clause runs the opposite way from the other filters: normally it excludes users
        // already in the group, and with reverseSelection it keeps only them.
        if (activityGroupId != null) {
            // createf builds the subquery with String.format, putting the id inside quotes.
            Sql sqlx = Sqls.createf("SELECT userId FROM activity_user_scope where groupId = '%s'", activityGroupId);
            // The Sql object is passed as the value, which puts the subquery inside the IN or NOT
            // IN.
            cnd.and("u.id", reverseSelection ? "IN" : "NOT IN", sqlx);
        }
        // andEX skips the clause when its value is null or empty, so filters left out of the
        // request don't restrict the result. The same holds for every andEX below.
        cnd.andEX("u.id", IN_OR_NIN_OP, userId);
        if (Lang.isNotEmpty(memberTypes)) {
            // 处理入会类型
            if (ArrayUtils.contains(memberTypes, "工会会员")) {
                // Each recognised label adds its own equality test. Choosing two labels ANDs them,
                // so a user must match both. Labels not listed here are ignored.
                cnd.and("u.member", EQ_OR_NEQ_OP, 1);
            }
            if (ArrayUtils.contains(memberTypes, "福利会员")) {
                cnd.and("u.welfareMember", EQ_OR_NEQ_OP, 1);
            }
            if (ArrayUtils.contains(memberTypes, "基金会员")) {
                // Static inserts raw SQL: with reverseSelection the test becomes NOT IN, which
                // excludes fund members.
                cnd.and(new Static(" u.loginname " + IN_OR_NIN_OP + " (select loginname from sick_fund_member)"));
            }
        }
        // age is expected as [min, max]. An upper bound of "0" turns the age filter off.
        if (!Lang.isEmptyArray(age)) {
            // Example: ["20","40"] keeps users whose age in whole years, computed from birthday,
            // is between 20 and 40 inclusive. ["20","0"] adds no age clause.
            if (!age[1].equals("0")) {
                if (reverseSelection) {
                    // andNot wraps the BETWEEN in NOT, so reverse selection keeps ages outside the
                    // range.
                    cnd.andNot("TIMESTAMPDIFF(YEAR, u.birthday, CURDATE())", "between", age);
                } else {
                    cnd.and("TIMESTAMPDIFF(YEAR, u.birthday, CURDATE())", "between", age);
                }
            }
        }
        // 普通用户信息封装
        try {
            // Turns the field filter string into an expression group on alias u, flipped when
            // reverseSelection is set. An empty group is skipped so that no empty parentheses are
            // appended.
            SqlExpressionGroup sqlExpressionGroup = ActivityUserCnd.formatSql("u", activityUserCndStr, reverseSelection);
            if (!sqlExpressionGroup.isEmpty()) {
                cnd.and(sqlExpressionGroup);
            }
            // With reverseSelection, single-valued filters become != and list filters become NOT
            // IN.
            cnd.andEX("u.unionid", EQ_OR_NEQ_OP, unionId);
            cnd.andEX("u.unitid", EQ_OR_NEQ_OP, unitId);
            cnd.andEX("u.personType", IN_OR_NIN_OP, personTypes);
            cnd.andEX("u.userState", IN_OR_NIN_OP, userStates);
            cnd.andEX("u.sex", IN_OR_NIN_OP, sexTypes);
            // The sur and clubuser aliases refer to the LEFT JOINs in every calling query, so any
            // SQL that uses this Cnd must contain both joins.
            cnd.andEX("sur.jdhid", EQ_OR_NEQ_OP, teacherMeetingId);
            cnd.andEX("sur.roleid", IN_OR_NIN_OP, roleIds);
            cnd.andEX("clubuser.clubid", EQ_OR_NEQ_OP, clubId);

            return cnd;
        } catch (Exception e) {
            // Checked exceptions from the field-filter parsing are rethrown unchecked; unchecked
            // ones, such as NumberFormatException, keep their type for pageData.
            throw e instanceof RuntimeException re ? re : new RuntimeException(e);
        }
    }

    /**
     * 清除搜索的合并字段数据
     *
     * @param existsLoginNameRedisKey redis名称
     * @return a
     */
    @At
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("activity.basic.scope")
    public Object clearSearchCnd(String existsLoginNameRedisKey) {
        // A blank key or one that doImport did not make is ignored, and deleting a key that has
        // already expired does no harm.
        if (StrUtil.isNotBlank(existsLoginNameRedisKey) && existsLoginNameRedisKey.startsWith(IMPORT_KEY)) {
            redisService.del(existsLoginNameRedisKey);
        }
        // Always returns null; the caller only needs the request to finish.
        return null;
    }

    /**
     * 导入excel人员名单, 校验工号是否存在于系统中
     *
     * @return 导入校验结果
     */
    @At
    @Aop("txREAD_COMMITTED")
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @RequiresPermissions("activity.basic.scope")
    public Object doImport(String groupId, TempFile file) {
        // 存放匹配工号的redis key
        String matchUserLoginNamesKey = IMPORT_KEY + "time=" + System.currentTimeMillis();

        // 过滤一遍sys_user库是否存在此工号人员
        List<UserTemp> userImportList = ExcelImportUtil.importExcel(file.getFile(), UserTemp.class, new ImportParams());
        // 查询数据
        Sql sql = Sqls.queryString("SELECT\n" +
                "	u.loginname\n" +
                "FROM\n" +
                "	sys_user u\n");
        // queryString collects the first column of every row, so the result holds every login name
        // in sys_user.
        dao.execute(sql);
        // The cast depends on the result being a String array, which is what queryString returns.
        String[] sysLoginNames = (String[]) sql.getResult();
        List<String> existsLoginNames = new ArrayList<>();
        for (UserTemp excelUser : userImportList) {
            // Each row is looked up in the whole array, so the work grows with rows times users. A
            // missing login name gets a remark, and a found one is queued for Redis.
            if (!ArrayUtil.contains(sysLoginNames, excelUser.getLoginname())) {
                excelUser.setRemarks("系统查不到此人");
            } else {
                existsLoginNames.add(excelUser.getLoginname());
            }
        }
        // Error rows are any rows left with a non-blank remark. Example: 10 rows with 8 found give
        // totalCount 10, successCount 8, errorCount 2.
        List<UserTemp> errorExcelTempUsers = userImportList.stream().filter(v -> StrUtil.isNotBlank(v.getRemarks())).collect(Collectors.toList());
        NutMap nutMap = NutMap.NEW();
        nutMap.setv("totalCount", userImportList.size());
        nutMap.setv("successCount", existsLoginNames.size());
        nutMap.setv("errorCount", errorExcelTempUsers.size());
        nutMap.setv("errorList", errorExcelTempUsers.stream().map(v -> new NutMap().addv("工号", v.getLoginname()).addv("姓名", v.getUsername()).addv("错误信息", v.getRemarks())).collect(Collectors.toList()));
        // The key is returned even when nothing matched; in that case no list is stored, so the
        // key points to nothing.
        nutMap.setv("existsLoginNameRedisKey", matchUserLoginNamesKey);
        if (Lang.isNotEmpty(existsLoginNames)) {
            // lpush stores the names in reverse order. Order doesn't matter, because the list is
            // only used as an IN set.
            redisService.lpush(matchUserLoginNamesKey, existsLoginNames.toArray(new String[0]));
            // 60 × 3 gives 180 seconds, after which the imported filter disappears unless it is
            // used again by then.
            redisService.expire(matchUserLoginNamesKey, 60 * 3);
        }
        // The result is wrapped in Result.success because this action has no @ViReturn.
        return Result.success(nutMap);
    }

}
