/*
 * Manages which users belong to activity groups, stored as activity_user_scope rows linking a
 * userId to a groupId. doImport reads a spreadsheet of login names, matches them against the
 * group's current members and keeps the matched names in a Redis list for 180 seconds. The list's
 * key is returned to the client, which can pass it back to pageData and doDelete to limit them to
 * those login names. doDelete and clearSearchCnd delete the key, and other endpoints export a
 * group's members or a blank import template as Excel.
 */
package io.v.nutz.activity.controller.basic;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityUserScope;
import io.v.nutz.activity.template.UserTemp;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.integration.jedis.RedisService;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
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

/**
 * @ClassName: ActivityBasicUserController
 * @Description: 活动人员管理
 */
@IocBean
@At("/platform/activity/basic/user")
@Ok("json:full")
public class ActivityBasicUserController{

    private static final Logger log = LoggerFactory.getLogger(ActivityBasicUserController.class);

    /**
     * Prefix of every Redis key built by doImport; isImportKey checks it before a client-supplied
     * key is read and deleted.
     */
    private static final String IMPORT_KEY = "ActivityBasicUserController.doImport.";

    /** 是否为 doImport 存放匹配工号的 redis key */
    private static boolean isImportKey(String key) {
        // A blank key or one without the doImport prefix returns false, so doDelete and
        // clearSearchCnd leave such keys untouched.
        return StrUtil.isNotBlank(key) && key.startsWith(IMPORT_KEY);
    }

    @Inject
    private SimpleService simpleService;
    @Inject
    private RedisService redisService;

    @At("")
    @Ok("beetl:platform/activity/basic/ActivityUser.html")
    @RequiresPermissions("activity.basic.user")
    public void index() {

    }

    @At
    @ViReturn
    @POST
    @RequiresPermissions("activity.basic.user")
    public Object pageData(PageForm pageForm,
    		@Param("unionId") String unionId,
    		@Param("unitId") String unitId,
    		@Param("personType") String personType,
    		@Param("userState") String userState,
    		@Param("groupId") Integer groupId,
    		@Param("activityUnionId") String activityUnionId,
    		@Param("activityUnitId") String activityUnitId,
			@Param("existsLoginNameRedisKey") String existsLoginNameRedisKey) {
        // The $condition placeholder is replaced by the Cnd set later through setCondition.
        Sql sql = Sqls.create("""
			SELECT
				aus.id,
				u.username AS userName,
				u.loginname AS loginName,
				u.sex,
				u.birthday,
				u.mobile,
				u.personType,
				u.userState,
				u.unitname AS unitName,
				u.unionname AS unionName,
				aus.groupId,
			 	aus.groupName,
			 	actun.unionname AS activityUnionName
			FROM
				activity_user_scope aus
				LEFT JOIN `user` u ON u.id = aus.userId
				LEFT JOIN activity_basic_unit actit ON actit.id=u.unitid
			    LEFT JOIN activity_basic_union actun ON actit.unionid=actun.id
			$condition
			""");
        Cnd cnd = Cnd.NEW();
        if (StrUtil.isNotBlank(pageForm.getSearchName()) &&
                StrUtil.isNotBlank(pageForm.getSearchKeyword())) {
            // The search column name comes from the request and goes into the LIKE clause as a
            // column, so only names that pass PageUtil.isColumnName are accepted.
            if (!PageUtil.isColumnName(pageForm.getSearchName())) {
                return Result.error("参数错误");
            }
            cnd.and(Cnd.likeEX(pageForm.getSearchName(), pageForm.getSearchKeyword()));
        }
        if (StrUtil.isNotBlank(pageForm.getPageOrderName()) &&
                StrUtil.isNotBlank(pageForm.getPageOrderBy())) {
            if (!PageUtil.isColumnName(pageForm.getPageOrderName())) {
                return Result.error("参数错误");
            }
            // Only "ascending" (any case) sorts ASC; every other value sorts DESC.
            cnd.orderBy(pageForm.getPageOrderName(), pageForm.getPageOrderBy().equalsIgnoreCase("ascending") ? "ASC" : "DESC");
        }
		// Each andEX filter is added only when its value is present, so an unset parameter does
		// not narrow the result.
		cnd.andEX("actit.unionid","=",activityUnionId);
		cnd.andEX("actit.id","=",activityUnitId);
		cnd.andEX("aus.groupId", "=", groupId);
        cnd.andEX("u.unionid", "=", unionId);
        cnd.andEX("u.unitid", "=", unitId);
        cnd.andEX("u.personType", "=", personType);
        cnd.andEX("u.userState", "=", userState);
        // Users without the sysadmin or A06 role see only the scope rows they created.
        if(!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
			cnd.andEX("aus.creator","=", ShiroUtil.getPrincipalProperty("id"));
		}
		// Reads the whole list (range 0 to -1) without deleting it, so paging can reuse the key
		// until it expires after 180 seconds.
		if(StrUtil.isNotBlank(existsLoginNameRedisKey)){
			List<String> loginNames = redisService.lrange(existsLoginNameRedisKey, 0, -1);
			cnd.and("u.loginname","in", loginNames);
		}
        sql.setCondition(cnd);
        return simpleService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("activity.basic.user")
    public Object doDelete(@Param("id") String id,
			@Param("groupId") Integer groupId,
			@Param("searchKeyword") String searchKeyword,
			@Param("searchName") String searchName,
			@Param("unionId") String unionId,
			@Param("unitId") String unitId,
			@Param("personType") String personType,
			@Param("userState") String userState,
			@Param("existsLoginNameRedisKey") String existsLoginNameRedisKey) {
		// The column name is checked before any Redis or database work, so a bad name changes
		// nothing.
		if (StrUtil.isNotBlank(searchName) &&
				StrUtil.isNotBlank(searchKeyword) &&
				!PageUtil.isColumnName(searchName)) {
			return Result.error("参数错误");
		}
    	List<String> existsLoginNames = new ArrayList<>();
		// The matched names are read and the key is then deleted, so an imported list limits one
		// delete only.
		if(isImportKey(existsLoginNameRedisKey)
				&& redisService.exists(existsLoginNameRedisKey)){
			existsLoginNames = redisService.lrange(existsLoginNameRedisKey, 0, -1);
			if(StrUtil.isNotBlank(existsLoginNameRedisKey)){
				redisService.del(existsLoginNameRedisKey);
			}
		}
		// Finds the ids of users matching the same user filters that pageData offers; this query
		// runs only when no single id is given.
		Sql sql = Sqls.queryString("select id from `user` u $condition");
		Cnd userCnd = Cnd.NEW();
		if (StrUtil.isNotBlank(searchName) &&
				StrUtil.isNotBlank(searchKeyword)) {
			userCnd.and(Cnd.likeEX(searchName, searchKeyword));
		}
		userCnd.andEX("u.unionid", "=", unionId);
		userCnd.andEX("u.unitid", "=", unitId);
		userCnd.andEX("u.personType", "=", personType);
		userCnd.andEX("u.userState", "=", userState);
		userCnd.andEX("u.id","=",id);
		if(StrUtil.isNotBlank(existsLoginNameRedisKey)){
			userCnd.and("u.loginname","in",existsLoginNames);
		}
		sql.setCondition(userCnd);

		Cnd scopeCnd = Cnd.NEW();
		// groupId is always part of the condition, so only that group's memberships are deleted.
		scopeCnd.and("groupId", "=", groupId);
		if(!ShiroUtil.hasAnyRoles("sysadmin,A06")){
			scopeCnd.andEX("creator","=",ShiroUtil.getPrincipalProperty("id"));
		}
		// With an id, one scope row is deleted by its own id; otherwise the user query runs and
		// every scope row in the group whose userId is in its result is deleted.
		if(StrUtil.isNotBlank(id)){
			scopeCnd.and("id","=",id);
		}else{
			simpleService.execute(sql);
			scopeCnd.and("userId", "in", (String[]) sql.getResult());
		}
        simpleService.dao().clear(ActivityUserScope.class, scopeCnd);
        return null;
    }

	@At
	@Ok("void")
	@RequiresPermissions("activity.basic.user")
	public void doExportUser(Integer groupId, HttpServletResponse response) {
		try {
			// Lists the profile fields of each member of the given group for export.
			Sql sql = Sqls.create("""
					SELECT
						u.username AS userName,
						u.loginname AS loginName,
						u.sex,
						u.mobile,
						u.idcard,
						u.unitname AS unitName,
						u.unionName AS unionName
					FROM
						activity_user_scope aus
						LEFT JOIN `user` u ON u.id = aus.userId
					$condition
					""");

			Cnd cnd = Cnd.NEW();
			cnd.andEX("aus.groupId", "=", groupId);
			sql.setCondition(cnd);
			List<NutMap> listMap = simpleService.listMap(sql);
			// Each column maps a header to a key of the row maps, which are the aliases in the
			// query, with a width of 20.
			List<ExcelExportEntity> exportEntities = new ArrayList<>();
			exportEntities.add(new ExcelExportEntity("姓名", "userName",20));
			exportEntities.add(new ExcelExportEntity("工号", "loginName",20));
			exportEntities.add(new ExcelExportEntity("工会", "unionName",20));
			exportEntities.add(new ExcelExportEntity("单位", "unitName",20));
			exportEntities.add(new ExcelExportEntity("手机号码", "mobile",20));
			exportEntities.add(new ExcelExportEntity("身份证号", "idcard",20));
			// Response headers are set before the workbook is written to the output stream.
			ViTool.excelResponse(response,"活动分组人员.xls");
			Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(),exportEntities, listMap);
			workbook.write(response.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure during the query or the write is logged and answered with status 500.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	@At
	@Ok("void")
	@RequiresPermissions("activity.basic.user")
	public void downloadImport(HttpServletResponse response){
		try {
			// The template has the two columns the import reads and no data rows; the XSSF type
			// matches the .xlsx file name.
			ViTool.excelResponse(response,"人员导入模板.xlsx");
			List<ExcelExportEntity> entityList = new ArrayList<>();
			entityList.add(new ExcelExportEntity("工号", "loginname",20));
			entityList.add(new ExcelExportEntity("姓名", "username",20));
			ExportParams exportParams = new ExportParams();
			exportParams.setType(ExcelType.XSSF);
			Workbook workbook = ExcelExportUtil.exportExcel(exportParams,entityList, new ArrayList());
			workbook.write(response.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@At
	@Aop("txREAD_COMMITTED")
	@AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
	@RequiresPermissions("activity.basic.user")
	public Object doImport(String groupId, TempFile file){
		// The key holds the group and the current milliseconds, so separate imports into a group
		// get separate lists.
		String matchUserLoginNamesKey = IMPORT_KEY + "groupId="+ groupId
				+ "time=" + System.currentTimeMillis();
		List<UserTemp> userImportList = ExcelImportUtil.importExcel(file.getFile(), UserTemp.class, new ImportParams());
		// Collects the login names of users already in the group; spreadsheet rows are checked
		// against these and no scope rows are written.
		Sql sql = Sqls.queryString("""
				SELECT
					u.loginname
				FROM
					activity_user_scope aus
					LEFT JOIN sys_user u ON u.id = aus.userId
				WHERE
					aus.groupId = @groupId
				""").setParam("groupId", groupId);
		simpleService.execute(sql);

		String[] sysLoginNames = (String[]) sql.getResult();
		List<String> existsLoginNames = new ArrayList<>();
		// A row counts as a success only if its login name is among the group's members; otherwise
		// it gets a remark and lands in errorList. For example, 5 rows with 3 members give
		// totalCount 5, successCount 3 and errorCount 2, and a repeated name counts once per row.
		for (UserTemp excelUser : userImportList) {
			if (ArrayUtil.contains(sysLoginNames, excelUser.getLoginname())) {
				existsLoginNames.add(excelUser.getLoginname());
			} else {
				excelUser.setRemarks("系统查不到此人");
			}
		}
		List<UserTemp> errorExcelTempUsers = userImportList.stream()
				.filter((UserTemp v) -> StrUtil.isNotBlank(v.getRemarks()))
				.collect(Collectors.toList());
		NutMap nutMap = NutMap.NEW();
		nutMap.setv("totalCount", userImportList.size());
		nutMap.setv("successCount", existsLoginNames.size());
		nutMap.setv("errorCount", errorExcelTempUsers.size());
		nutMap.setv("errorList", errorExcelTempUsers.stream()
				.map((UserTemp v) -> new NutMap()
						.addv("工号", v.getLoginname())
						.addv("姓名", v.getUsername())
						.addv("错误信息", v.getRemarks()))
				.collect(Collectors.toList()));

		// The key is returned even when nothing matched, but the list is stored only when
		// non-empty, so then no such key exists in Redis.
		nutMap.setv("existsLoginNameRedisKey", matchUserLoginNamesKey);
		if(Lang.isNotEmpty(existsLoginNames)){
			redisService.lpush(matchUserLoginNamesKey, existsLoginNames.toArray(new String[0]));
			// The list expires 180 seconds after the import, after which passing the key no longer
			// filters anything.
			redisService.expire(matchUserLoginNamesKey, 180);
		}
		return Result.success(nutMap);
	}

	@At
	@ViReturn
	@Aop("txREAD_COMMITTED")
	@RequiresPermissions("activity.basic.user")
	public Object clearSearchCnd(String existsLoginNameRedisKey){
		// Only keys made by doImport are deleted; any other value is ignored and null is returned.
		if(isImportKey(existsLoginNameRedisKey)){
			redisService.del(existsLoginNameRedisKey);
		}
		return null;
	}



}
