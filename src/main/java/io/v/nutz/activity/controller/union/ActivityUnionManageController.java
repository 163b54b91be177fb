/*
 * Manages union, club and school activity records from start to finish: paging, contact lookup,
 * creation with participants and goods, editing, deleting, lookups and two downloads. Most reads
 * and writes are delegated to ActivityTissueService. Participants are ActivityTissuePerson rows
 * tied to a record by tissueId, and goods are written through ActivitySchoolService's dao.
 * Ownership comes from the logged-in user: Vi supplies the union id and club id that doAdd and
 * findUser apply for each activity type. export fills a Word template with the record and its
 * participants, and doExportUser writes the participants to an Excel sheet.
 */
package io.v.nutz.activity.controller.union;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.activity.models.ActivityTissue;
import io.v.nutz.activity.models.ActivityTissuePerson;
import io.v.nutz.activity.services.ActivitySchoolService;
import io.v.nutz.activity.services.ActivityTissueService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@IocBean
@Ok("json:full")
@At("/platform/activity/info/mange")
@RequiresAuthentication
public class ActivityUnionManageController {
    @Inject
    private Vi vi;
    @Inject
    private ActivitySchoolService activitySchoolService;
    @Inject
    private ActivityTissueService activityTissueService;
    @Inject("Sys_user")
    private ViService<Sys_user> sysUserViService;
    @Inject("ActivityTissuePerson")
    private ViService<ActivityTissuePerson> tissuePersonService;

    @At(value = "/union")
    @Ok("beetl:platform/activity/union/unionActivity.html")
    @RequiresPermissions("activity.union.info")
    public void unionIndex() {
    }

    @At(value = "/club")
    @Ok("beetl:platform/activity/union/clubActivity.html")
    @RequiresPermissions("activity.club.info")
    public void clubIndex() {
    }

    @At(value = "/school")
    @Ok("beetl:platform/activity/union/schoolActivity.html")
    @RequiresPermissions("activity.school.info2")
    public void schoolIndex() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm page, String year, String name, String unionId, Integer type) {
        return activityTissueService.pageData(page, year, name, unionId, type);
    }


    @At
    @ViReturn
    public Object findUser(String serachWord, Integer activity_type) {
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("""
                SELECT id userId,username userName,loginname loginName,sex,mobile,unitname unitName,unionname unionName FROM `user` $condition
                """);
        // Outside the sysadmin role, type 40002 limits candidates to the caller's union, and 40003
        // limits them to users linked to the caller's club through sys_club_user. Other types, and
        // the sysadmin role, search every user.
        if (!ShiroUtil.hasRole("sysadmin")) {
            if (activity_type == 40002) { // 工会联系人只能从本工会人员选择数据
                cnd.and("unionId", "=", Vi.getUnionId());
            }
            else if(activity_type == 40003){ // 校园联系人只能从本校园人员选择数据
                cnd.and("id", "in", " SELECT userid FROM sys_club_user WHERE clubid = '%s'  ".formatted(vi.getClubId()));
            }
        }
        // The keyword matches username or loginname. Both matches sit in one group, so the OR
        // stays inside it and does not loosen the ownership filter above.
        if (Strings.isNotBlank(serachWord)) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.andLike("username", serachWord);
            group.orLike("loginname", serachWord);
            cnd.and(group);
        }
        // The candidate list is capped at one page of 30 rows.
        cnd.limit(1, 30);
        sql.setCondition(cnd);
        return sysUserViService.listMap(sql);
    }

    @At
    @ViReturn
    public Object doAdd(@Param("tissue") ActivityTissue tissue) {
        // Union (40002) and club (40003) submissions start at state 1 and are bound to the
        // caller's union or club. Any other type is stored at state 3 with neither id set.
        tissue.setApplyTime(DateUtil.getDate());
        if (tissue.getType() == 40002) {
            tissue.setState(1);
            tissue.setUnionId(Vi.getUnionId());
        } else if (tissue.getType() == 40003) {
            tissue.setState(1);
            tissue.setClubId(vi.getClubId());
        } else {
            tissue.setState(3);
        }
        // The record, its tissuePersonList rows and its goods are written in one transaction, so a
        // failure in the goods insert also undoes the record. insertWith runs first because each
        // goods row takes the new record's id as reid and shares its activityCode.
        Trans.exec(() -> {
            activityTissueService.insertWith(tissue, "tissuePersonList");
            tissue.getGoods().forEach(v -> {
                v.setActivityCode(tissue.getActivityCode());
                v.setReid(tissue.getId());
            });
            activitySchoolService.dao().insert(tissue.getGoods());
            tissue.getCover();
        });
        return null;
    }

    @At
    @ViReturn
    public Object doEdit(@Param("tissue") ActivityTissue tissue) {
        activityTissueService.doEdit(tissue);
        return null;
    }

    @At
    @ViReturn
    public Object doDelete(String id) {
        activityTissueService.doDelete(id);
        return null;
    }

    @At
    @ViReturn
    public Object findOne(String id) {
        return activityTissueService.findOne(id);
    }


    @At
    @ViReturn
    public Object searchTissueUser(String id, String search) {
        Cnd cnd = Cnd.NEW();
        cnd.and("tissueId", "=", id);
        if (Strings.isNotBlank(search)) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.andLike("userName", search);
            group.orLike("loginName", search);
            cnd.and(group);
        }
        return tissuePersonService.query(cnd);
    }

    @At
    @Ok("void")
    public void export(String id, HttpServletResponse response) throws IOException {
        try {
            Sql sql = Sqls.create("""
                    SELECT
                    	tissue.*,
                    	uni.unionname,
                    	club.`name` clubName
                    FROM
                    	activity_tissue tissue
                    	LEFT JOIN sys_union uni ON uni.id = tissue.unionId
                    	LEFT JOIN sys_club club ON club.id = tissue.clubId
                    WHERE
                    	tissue.id = @id
                    """).setParam("id", id);
            NutMap nutMap = activityTissueService.fetch(sql);
            // Participants are looked up by the id the query returned, and the list is stored
            // under users, which the template's table is bound to.
            List<ActivityTissuePerson> personList = tissuePersonService.query(Cnd.where("tissueId", "=", nutMap.getString("id")));
            nutMap.setv("users", personList);
            // unitName prefers the union name and falls back to the club name. When a record has
            // neither, the value is null.
            nutMap.setv("unitName", nutMap.getString("unionname") != null ? nutMap.getString("unionname") : nutMap.getString("clubName"));
            // time is the date of the export, not a date of the activity.
            nutMap.setv("time", new SimpleDateFormat("yyyy年MM月dd日").format(new Date()));
            String fileName = nutMap.getString("name") + "活动登记表";
            nutMap.setv("fileName", fileName);
            response.addHeader("Content-Type", "application/octet-stream");
            // The UTF-8 bytes of the file name are reinterpreted as ISO-8859-1, so the header
            // carries them byte for byte. A client that reads the name as UTF-8 sees the original
            // text.
            response.addHeader("Content-Disposition", "attachment; filename=\""
                    + new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + ".docx\"");
            HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
            // HackLoopTableRenderPolicy, bound to users, repeats a template table row once for
            // each participant.
            Configure config = Configure.newBuilder().bind("users", policy).build();
            InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/activity/tissue.docx");
            // The template stream and the compiled template are both closed after rendering, even
            // when rendering throws. Any failure in this method is printed and turned into status
            // 500.
            try (inputStream; XWPFTemplate compile = XWPFTemplate.compile(inputStream, config)) {
                compile.render(nutMap, response.getOutputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @At
    @Ok("void")
    public void doExportUser(String id, HttpServletResponse response) throws IOException {
        Cnd cnd = Cnd.NEW();
        cnd.and("tissueId", "=", id);
        List<ActivityTissuePerson> tissuePeople = tissuePersonService.query(cnd);
        // Each column pairs a header with a participant property name and a width of 20. The
        // property names must match ActivityTissuePerson's fields for their values to appear.
        List<ExcelExportEntity> entityList = new ArrayList<>();
        entityList.add(new ExcelExportEntity("姓名", "userName", 20));
        entityList.add(new ExcelExportEntity("工号", "loginName", 20));
        entityList.add(new ExcelExportEntity("性别", "sex", 20));
        entityList.add(new ExcelExportEntity("联系方式", "mobile", 20));
        entityList.add(new ExcelExportEntity("单位", "unitName", 20));
        entityList.add(new ExcelExportEntity("工会", "unionName", 20));
        try {
            // Response headers are set before the workbook is written to the body. An exception
            // anywhere in this block only sets status 500, and nothing is logged.
            ViTool.excelResponse(response, "参赛人数.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, tissuePeople);
            workbook.write(response.getOutputStream());
        } catch (Exception ignored) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
