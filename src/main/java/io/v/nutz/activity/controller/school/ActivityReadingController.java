/*
 * Serves the authenticated pages under /platform/activity/reading for school activity
 * registrations: listing open activities, grouping an activity's registrations by union or by
 * owning club, exporting one union's participants to Excel, and importing registrations from an
 * uploaded Excel sheet. Each query starts from a fixed condition and then narrows it by the
 * caller's Shiro roles and by activityLevel, where 40002 activities are filtered by union and
 * 40003 activities by club. getUnitId and getUnionId read the logged-in Sys_user and feed those
 * filters. Import writes the apply rows that export later reads back: event rows are tagged with
 * identity "1", and awardsMode is copied from the event's projectType.
 */
package io.v.nutz.activity.controller.school;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.controller.school.constant.SchoolActivityApplyExportEntity;
import io.v.nutz.activity.models.ActivityBasicUnion;
import io.v.nutz.activity.models.ActivityBasicUnit;
import io.v.nutz.activity.models.ActivityEvent;
import io.v.nutz.activity.models.ActivityImport;
import io.v.nutz.activity.models.ActivitySchool;
import io.v.nutz.activity.models.ActivitySchoolApply;
import io.v.nutz.activity.models.ActivitySchoolEvent;
import io.v.nutz.activity.models.ActivitySchoolTeam;
import io.v.nutz.activity.services.ActivitySchoolApplyService;
import io.v.nutz.activity.services.ActivitySchoolService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.sys.models.Sys_club;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.User;
import io.v.nutz.sys.services.SysClubService;
import io.v.nutz.sys.services.SysUnionService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;
import org.nutz.trans.Molecule;
import org.nutz.trans.Trans;

/**
 * @Description: 查阅竞赛报名Controller
 */
@IocBean
@Ok("json:full")
@At("/platform/activity/reading")
@RequiresAuthentication
public class ActivityReadingController {

    /**
     * Provides the activity lookups and the raw DAO used for the ActivityBasicUnit and
     * ActivityBasicUnion fetches.
     */
    @Inject
    private ActivitySchoolService activitySchoolService;

    /**
     * Runs the hand-written registration SQL through listMap and fetches the leader, coach and
     * head rows for the export title.
     */
    @Inject
    private ActivitySchoolApplyService activitySchoolApplyService;

    @Inject
    private SysUnionService sysUnionService;

    /**
     * Used only for club-level (40003) activities, to name the single group in getData.
     */
    @Inject
    private SysClubService sysClubService;

    @Inject
    private BaseService baseService;

    /**
     * Supplies getMangeClubStr, the club list that club-level filters match belongClubId against.
     */
    @Inject
    private Vi vi;

    /**
     * Only renders the Beetl page for holders of activity.reading; the data comes later from the
     * other actions.
     */
    @At("")
    @Ok("beetl:platform/activity/school/ActivityReading.html")
    @RequiresPermissions({"activity.reading"})
    public void index() {
    }

    /**
     * @Description 搜索最新通知
     * @param year  年份
     * @param activityLevel 层级
     * @return: java.lang.Object
     */
    @At
    @ViReturn
    public Object getNearActivity(Integer year,String activityLevel) {
        // Lists activities that are not closed, start in the given year and match the level.
        Cnd cnd = Cnd.NEW();
        cnd.and("close","!=",true);
        // YEAR() runs inside the SQL on startTime, so year compares against the calendar year of
        // the start date.
        cnd.and("YEAR(startTime)","=",year);
        cnd.and("activityLevel","=",activityLevel);
        // The roles sysadmin and A06 take the empty branch and see every owner's activities at
        // this level.
        if (ShiroUtil.hasAnyRoles("sysadmin,A06")){
        }else{
            // activityLevel must be non-null here, because equals is called on it for every caller
            // outside those two roles.
            if(activityLevel.equals("40002")){
                //工会人员
                cnd.and("belongUnionId","=",this.getUnionId());
            }
            if(activityLevel.equals("40003")){
                //俱乐部人员
                cnd.and("belongClubId","in",vi.getMangeClubStr());
            }
        }
        // Newest application deadline first.
        return activitySchoolService.query(cnd.desc("applyEndTime"));
    }
    /**
     * @Description 查询报名
     * @param id  活动id
     * @param activityLevel 层级
     * @return: java.lang.Object
     */
    @At
    @ViReturn
    public Object getData(String id,Integer year,String activityLevel) {
        // Both helpers return an empty string rather than null when the user lacks a unit or
        // union.
        String unitId = this.getUnitId();
        String unionId = this.getUnionId();
        ActivityBasicUnit basicUnit = activitySchoolService.dao().fetch(ActivityBasicUnit.class,Cnd.where("id","=",unitId));
        // A missing unit is replaced by an empty object, so the later getUnionid calls run on an
        // object instead of on null.
        if (basicUnit == null) {
            basicUnit = new ActivityBasicUnit();
        }
        ActivityBasicUnion basicUnion = activitySchoolService.dao().fetch(ActivityBasicUnion.class,Cnd.where("id","=",basicUnit.getUnionid()));
        // The activity must exist: its belongUnionId (level 40002) or belongClubId (level 40003)
        // is read further down.
        ActivitySchool activitySchool = activitySchoolService.fetch(id);
        Cnd cnd = Cnd.NEW();

        // Joins each apply row to its activity, team, event and unit; $condition is filled from
        // cnd, which therefore must use the app., school., team. and ev. aliases.
        Sql sql = Sqls.create("SELECT\n" +
                "\tapp.*,\n" +
                "\tschool.`name` activityName,\n" +
                "\tschool.applyType applyType,\n" +
                "\tschool.belongUnionId belongUnionId,\n" +
                "\tschool.belongClubId belongClubId,\n" +
                "\tteam.`name` team,\n" +
                "\tunit.`name` unitname,\n" +
                "\tev.allName,\n" +
                "\tev.id evid,\n" +
                "\tev.projectType\n" +
                "FROM\n" +
                "\tactivity_school_apply app\n" +
                "\tLEFT JOIN activity_school school ON school.id = app.activityId\n" +
                "\tLEFT JOIN activity_school_team team ON app.teamId = team.id\n"+
                "\tLEFT JOIN activity_event ev ON ev.id = app.eventId\n" +
                "\tLEFT JOIN sys_unit unit ON app.unitId = unit.id\n" +
                "$condition\n");
        cnd.and("app.activityId", "=", id);
        sql.setCondition(cnd);
        if (ShiroUtil.hasAnyRoles("sysadmin,A06")){
        }else{
            // H04 or gh08 holders at level 40002 see only rows whose applicant union and owning
            // union both equal the union of their own unit.
            if(ShiroUtil.hasAnyRoles("H04,gh08")){
                //工会人员
                if(activityLevel.equals("40002")){
                    cnd.and("app.activityUnionId","=",basicUnit.getUnionid());
                    cnd.and("school.belongUnionId","=",basicUnit.getUnionid());
                }
            }
            // H02 holders at level 40003 see only activities owned by a club they manage.
            if(ShiroUtil.hasRole("H02")){
                if(activityLevel.equals("40003")){
                    //俱乐部人员
                    cnd.and("school.belongClubId","in",vi.getMangeClubStr());
                }
            }
        }
        // Rows are ordered by event name descending, then project type, then team name; the
        // grouping below keeps this order within each group.
        cnd.desc("ev.allName").asc("ev.projectType").asc("team.`name`");
        List<NutMap> applies = activitySchoolApplyService.listMap(sql);
        List<NutMap> apply = new ArrayList<>();
        // Selects which unions get a group in the result, independently of the row filter above.
        Cnd unionCnd = Cnd.NEW();
        //超管或者报名队伍是自己工会其他人不可操作
        if(!ShiroUtil.hasAnyRoles("sysadmin,A06")){
            // Union staff get a group for their own union only.
            if(ShiroUtil.hasAnyRoles("H04,gh08")){
                //工会人员
                unionCnd.and("id","=",basicUnit.getUnionid());
            }

        }
        // At level 40002 only the owning union gets a group. Combined with the line above, union
        // staff of union U1 viewing an activity owned by U2 get id = U1 AND id = U2, which matches
        // nothing, so the result is an empty list.
        if(activityLevel.equals("40002")){
            unionCnd.and("id","=",activitySchool.getBelongUnionId());
        }

        // Disabled unions are skipped, and groups come out in unioncode order.
        unionCnd.and("isEnable","=",true);
        unionCnd.asc("unioncode");

        // Every level except 40003 is grouped by union; 40003 yields one group for the owning
        // club.
        if(!activityLevel.equals("40003")){
            List<ActivityBasicUnion> unions = sysUnionService.dao().query(ActivityBasicUnion.class,unionCnd);
            //根据工会循环查找
            for (ActivityBasicUnion union : unions) {
                NutMap map = new NutMap();
                // Each union gets the rows whose activityUnionId equals its id. Rows from a union
                // that is not in the list, such as a disabled one, appear in no group.
                List<NutMap>  applyList = applies.stream().filter(v -> v.getString("activityUnionId").equals(union.getId())).collect(Collectors.toList());
                map.setv("id",union.getId());
                map.setv("unionname",union.getUnionname());
                map.setv("unioncode",union.getUnioncode());
                // num is the group's row count; a union with no registrations still appears, with
                // num 0 and an empty apply list.
                map.setv("num",applyList.size());
                map.setv("apply",applyList);
                apply.add(map);
            }
        }else{
            //如果是俱乐部按创建活动的俱乐部分
            NutMap map = new NutMap();
            // The club's name and code are stored under the unionname and unioncode keys, so club
            // groups have the same shape as union groups.
            Sys_club sysClub = sysClubService.fetch(Cnd.where("id","=",activitySchool.getBelongClubId()));
            map.setv("id",sysClub.getId());
            map.setv("unionname",sysClub.getName());
            map.setv("unioncode",sysClub.getCode());
            // The club group holds every queried row, without filtering by club.
            map.setv("num",applies.size());
            map.setv("apply",applies);
            apply.add(map);

        }
        // Returns a list of group maps, each with id, unionname, unioncode, num and the apply
        // rows.
        return apply;
    }

    /**
     * Assumes the Shiro principal is a Sys_user; any other principal type fails the cast.
     */
    private String getUnitId(){
        //当前登录用户
        Sys_user user = (Sys_user)ShiroUtil.getPrincipal();
        Sys_unit unit = user.getUnit();
        return unit == null ? "" : unit.getId();
    }

    /**
     * Gives the caller's union id, or an empty string when the user has no union; used by the
     * filters and by the export and import permission checks.
     */
    private String getUnionId(){
        //当前登录用户
        Sys_user user = (Sys_user)ShiroUtil.getPrincipal();
        Sys_union union = user.getUnion();
        return union == null ? "" : union.getId();
    }

    /**
     * 导出
     */
    @At
    @Ok("void")
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("activity.reading")
    public void doExportByEnroll(String id, String unionId, HttpServletResponse response) throws Exception{
        //超管之外只可导出本工会的报名
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H10") && !getUnionId().equals(unionId)) {
            // Callers without sysadmin, A06 or H10 may export only their own union; any other
            // request gets 403 with no body.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The activity name becomes the file name and the union name goes into the title, so both
        // ids must exist.
        ActivitySchool school = activitySchoolService.fetch(id);
        Sys_union sysUnion = sysUnionService.fetch(unionId);
        // Each of these three role lookups takes a single matching row; if none is found, the
        // title shows the "暂无" placeholder.
        ActivitySchoolApply leader = activitySchoolApplyService.fetch(Cnd.where("unionLeader","=",1).and("activityId","=",id).and("unionId","=",unionId));
        ActivitySchoolApply coach = activitySchoolApplyService.fetch(Cnd.where("unionCoach","=",1).and("activityId","=",id).and("unionId","=",unionId));
        ActivitySchoolApply head = activitySchoolApplyService.fetch(Cnd.where("unionHead","=",1).and("activityId","=",id).and("unionId","=",unionId));
        // Reads only rows whose identity JSON array contains "1", which import sets on event
        // entries, so staff-only rows are excluded. sexOrder is 1 for male and 2 otherwise,
        // groupNameOrder ranks the four named groups 1 to 4 and anything else 5, and distance
        // falls back to 0. projectName puts the distance and "米" before the sport name: a distance
        // of 100 with sport X gives "100米X".
        Sql sql = Sqls.create("SELECT\n" +
                "    apply.loginname,\n" +
                "\tapply.username,\n" +
                "\tapply.sex,\n" +
                "\tIF(apply.sex='男',1,2) AS sexOrder,\n" +
                "\t`event`.allName,\n" +
                "\tgroupSetting.`name` AS groupName,\n" +
                "    projectNameSetting.location AS projectNameLocation,\n" +
                "    IF ( distanceSetting.`name` is NULL, 0,distanceSetting.`name`) AS distance,\n" +
                "\t(case groupSetting.`name` when '甲组' then 1 when '乙组' then 2 when '丙组' then 3 when '丁组' then 4 else 5 end) AS groupNameOrder,\n" +
                "\tCONCAT( IF ( distanceSetting.`name` is NULL, '', CONCAT( distanceSetting.`name`, '米' )), projectNameSetting.`name`) AS projectName,\n" +
                "\tapply.awardsMode\n" +
                "FROM\n" +
                "\t`activity_school_apply` apply\n" +
                "\tLEFT JOIN activity_event `event` ON `event`.id = apply.eventId\n" +
                "\tLEFT JOIN activity_basic_settings groupSetting ON groupSetting.id = `event`.competitionCategory\n" +
                "\tLEFT JOIN activity_basic_settings projectNameSetting ON projectNameSetting.id = `event`.sports\n" +
                "\tLEFT JOIN activity_basic_settings distanceSetting ON distanceSetting.id = `event`.distance\n" +
                "WHERE\n" +
                "\tapply.activityId = @id\n" +
                "\tAND apply.unionId = @unionId\n" +
                "\tAND JSON_CONTAINS(apply.identity,JSON_Array( '1' ))\n" +
                "ORDER BY\n" +
                "\tFIELD( apply.sex, '男', '女 ' ),\n" +
                "\tFIELD(groupSetting.`name`,'甲组','乙组','丙组','丁组'),\n" +
                "\tprojectNameSetting.location DESC\n" + "\n");

        // The @id and @unionId placeholders are bound as parameters rather than spliced into the
        // text.
        sql.setParam("id",id).setParam("unionId",unionId);
        List<NutMap> list = activitySchoolApplyService.listMap(sql);
        // One list per login name. The map's key order is not the SQL order, but each list keeps
        // its rows in query order.
        Map<String, List<NutMap>> loginnameMap = list.stream()
                .collect(Collectors.groupingBy(v -> v.getString("loginname")));

        List<SchoolActivityApplyExportEntity> exportList = new ArrayList<>();

        // Each person becomes one sheet row. Their first record supplies identity, group and sort
        // keys plus the first project; records 2 to 6 fill the second to sixth project columns,
        // and a seventh or later record has no case and is not written.
        loginnameMap.forEach((k,v) -> {
            SchoolActivityApplyExportEntity entity = new SchoolActivityApplyExportEntity();
            for (int i = 0; i < v.size(); i++) {
                switch (i){
                    case  0:
                        // awardsMode 1 rows show the person. Other modes, which hold the event's
                        // projectType copied at import (type 2 entries carry a team), show the
                        // union name, no sex, and sexOrder 3, placing them after both sexes within
                        // the same mode.
                        if ( v.get(i).getInt("awardsMode") == 1){
                            entity.setUserName(v.get(i).getString("username"));
                            entity.setSex(v.get(i).getString("sex"));
                            entity.setSexOrder(v.get(i).getInt("sexOrder"));
                        } else {
                            entity.setUserName(sysUnion.getUnionname());
                            entity.setSex(null);
                            entity.setSexOrder(3);
                        }
                        entity.setGroupName(v.get(i).getString("groupName"));
                        entity.setAwardsMode(v.get(i).getInt("awardsMode"));
                        entity.setGroupNameOrder(v.get(i).getInt("groupNameOrder"));
                        entity.setProjectNameOne(v.get(i).getString("projectName"));
                        entity.setProjectNameLocation(v.get(i).getInt("projectNameLocation"));
                        entity.setDistance(v.get(i).getInt("distance"));
                        break;
                    case 1 :
                        entity.setProjectNameTwo(v.get(i).getString("projectName"));
                        break;
                    case 2:
                        entity.setProjectNameThree(v.get(i).getString("projectName"));
                        break;
                    case 3:
                        entity.setProjectNameFour(v.get(i).getString("projectName"));
                        break;
                    case 4:
                        entity.setProjectNameFive(v.get(i).getString("projectName"));
                        break;
                    case 5:
                        entity.setProjectNameSix(v.get(i).getString("projectName"));
                        break;
                }
            }
            exportList.add(entity);
        });

        // This sort alone fixes the sheet order: awardsMode, then sex, then group rank, then
        // ascending projectNameLocation (the SQL sorted it descending), then distance.
        List<SchoolActivityApplyExportEntity> sortedExportList = exportList.stream()
                .sorted(Comparator.comparing(SchoolActivityApplyExportEntity::getAwardsMode)
                .thenComparing(SchoolActivityApplyExportEntity::getSexOrder)
                .thenComparing(SchoolActivityApplyExportEntity::getGroupNameOrder)
                .thenComparing(SchoolActivityApplyExportEntity::getProjectNameLocation)
                .thenComparing(SchoolActivityApplyExportEntity::getDistance)
        ).collect(Collectors.toList());

        // Prepares the response for an xlsx download named after the activity.
        ViTool.excelResponse(response, school.getName() + "报名人员名单.xlsx");
        ExportParams exportParams=new ExportParams();
        exportParams.setType(ExcelType.XSSF);
        // The title line shows the team (union) name plus the head, leader and coach names, or the
        // placeholder when a role is unfilled.
        exportParams.setTitle("参赛队名："+  sysUnion.getUnionname() + "    团长：" + (head != null ? head.getUsername() : "暂无") +"，领队：" + (leader != null ? leader.getUsername() : "暂无") + "，教练：" + (coach != null ? coach.getUsername() : "暂无"));
        // Columns come from the annotations on SchoolActivityApplyExportEntity, written as an XSSF
        // (.xlsx) workbook.
        Workbook workbook = ExcelExportUtil.exportExcel(exportParams,SchoolActivityApplyExportEntity.class, sortedExportList);
        ServletOutputStream outputStream = response.getOutputStream();
        workbook.write(outputStream);
        // The workbook is the whole response body, so the stream is closed once it is written.
        outputStream.close();
    }

    /**
     * 导入数据
     */
    @At
    @RequiresAuthentication
    @AdaptBy(type= UploadAdaptor.class, args ="ioc:fileUpload")
    public Object importUserActivitys(final TempFile file, String activityId) {
        // Any exception, including the validation errors thrown below, becomes Result.error
        // carrying the exception message instead of propagating.
        try {
            // All rows are processed in one transaction: the first failing row aborts the import,
            // and earlier inserts and deletes are rolled back with it.
            Trans.exec(new Molecule<String>() {
                public void run() {
                    // Each sheet row maps to an applyUser, using default import settings.
                    List<ActivityImport.applyUser> applyUsers = ExcelImportUtil.importExcel(file.getFile(), ActivityImport.applyUser.class, new ImportParams());
                    applyUsers.forEach(v ->{
                        // The login name in the sheet must match an existing user, or the whole
                        // import stops.
                        User user = baseService.dao().fetch(User.class,Cnd.where("loginname","=",v.getLoginName()));
                        if(user == null){
                            setObj(v.getLoginName() + "此用户不存在请检查");
                            throw new RuntimeException(v.getLoginName() + "此用户不存在请检查");
                        }
                        // Callers without sysadmin, A06 or H10 may import only users from their
                        // own union.
                        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H10") && !user.getUnionid().equals(getUnionId())) {
                            setObj(v.getLoginName() + "此用户不是本工会人员");
                            throw new RuntimeException(v.getLoginName() + "此用户不是本工会人员");
                        }
                        // The event is looked up now but required only for rows that are event
                        // entries.
                        ActivityEvent activityEvent = baseService.dao().fetch(ActivityEvent.class,Cnd.where("projectCode","=",v.getProjectCode()));
                        // The user's unit must exist as an activity unit that has an activity
                        // union, because that union is stored on the apply row.
                        ActivityBasicUnit activityBasicUnit = baseService.dao().fetch(ActivityBasicUnit.class,Cnd.where("id","=",user.getUnitid()));
                        if(activityBasicUnit == null){
                            setObj("请检查"+ user.getLoginname() + "的活动单位是否正确");
                            throw new RuntimeException("请检查"+ user.getLoginname() + "的活动单位是否正确");
                        }
                        ActivityBasicUnion basicUnion = activitySchoolService.dao().fetch(ActivityBasicUnion.class,Cnd.where("id","=",activityBasicUnit.getUnionid()));
                        if(basicUnion == null){
                            setObj("请检查"+ user.getLoginname() + "的活动单位：" + activityBasicUnit.getName() + "是否有活动工会");
                            throw new RuntimeException("请检查"+ user.getLoginname() + "的活动单位：" + activityBasicUnit.getName() + "是否有活动工会");
                        }
                        // Builds the row: the current user is the applicant, status is 2, the date
                        // is now, and the person's contact and unit data is copied from the user.
                        ActivitySchoolApply activitySchoolApply = new ActivitySchoolApply();
                        activitySchoolApply.setActivityId(activityId);
                        activitySchoolApply.setUnitId(user.getUnitid());
                        activitySchoolApply.setUnionId(user.getUnionid());
                        activitySchoolApply.setApplyUser(ShiroUtil.getUserId());
                        activitySchoolApply.setUserId(user.getId());
                        activitySchoolApply.setLoginname(user.getLoginname());
                        activitySchoolApply.setUsername(user.getUsername());
                        activitySchoolApply.setSex(user.getSex());
                        activitySchoolApply.setMobile(user.getMobile());
                        activitySchoolApply.setApplyDate(DateUtil.getDate());
                        activitySchoolApply.setStatus(2);
                        activitySchoolApply.setUnitname(user.getUnitname());
                        activitySchoolApply.setActivityUnionId(basicUnion.getId());
                        activitySchoolApply.setActivityUnionName(basicUnion.getUnionname());
                        // 判断人员身份
                        if (v.getIdentity() != null && v.getIdentity().equals("教练")) {
                            activitySchoolApply.setUnionCoach(true);
                        } else if (v.getIdentity() != null && v.getIdentity().equals("领队")) {
                            activitySchoolApply.setUnionLeader(true);
                        } else if (v.getIdentity() != null && v.getIdentity().equals("团长")) {
                            activitySchoolApply.setUnionHead(true);
                        } else if (v.getIdentity() != null && v.getIdentity().equals("工作人员")) {
                            activitySchoolApply.setUnionStaff(true);
                        }
                        // A row with an identity but no project code is a role-only registration,
                        // saved without an event, team or identity tag.
                        if(v.getProjectCode() == null && v.getIdentity() != null){
                            baseService.insert(activitySchoolApply);
                        }else{
                            if(activityEvent == null){
                                setObj("请检查" + v.getProjectCode() + "项目编号是否存在");
                                throw new RuntimeException("请检查" + v.getProjectCode() + "项目编号是否存在");
                            }
                            // The project code must name an event that belongs to this activity,
                            // not merely any event.
                            ActivitySchoolEvent schoolEvent = baseService.dao().fetch(ActivitySchoolEvent.class, Cnd.where("activityId","=",activityId).and("eventId","=",activityEvent.getId()));
                            //如果在此活动中没有查到此比赛说明错误
                            if(schoolEvent == null){
                                setObj(v.getProjectCode() + "项目编号在此活动中没有，请检查数据是否正确");
                                throw new RuntimeException(v.getProjectCode() + "项目编号在此活动中没有，请检查数据是否正确");
                            }
                            // Re-importing the same user for the same event deletes the old row
                            // first, so running a sheet twice does not create duplicates.
                            ActivitySchoolApply schoolApply = baseService.dao().fetch(ActivitySchoolApply.class,Cnd.where("activityId","=",activityId).and("userId","=",user.getId()).and("eventId","=",schoolEvent.getEventId()));
                            if(schoolApply != null){
                                baseService.dao().delete(ActivitySchoolApply.class,schoolApply.getId());
                            }
                            // Takes the team with the lowest location for the event; only
                            // projectType "2" events need one, and they all go to that first team.
                            ActivitySchoolTeam schoolTeam = baseService.dao().fetch(ActivitySchoolTeam.class,Cnd.where("activityId","=",activityId).and("eventId","=",schoolEvent.getEventId()).asc("location"));
                            if(schoolTeam == null && activityEvent.getProjectType().equals("2")){
                                setObj("请检查" + v.getProjectCode() + "编号项目下是否存在小队");
                                throw new RuntimeException("请检查" + v.getProjectCode() + "编号项目下是否存在小队");
                            }
                            activitySchoolApply.setEventId(schoolEvent.getEventId());
                            activitySchoolApply.setAwardsMode(activityEvent.getProjectType());
                            if(activityEvent.getProjectType().equals("2")){
                                activitySchoolApply.setTeamId(schoolTeam.getId());
                                activitySchoolApply.setTeam(schoolTeam.getName());
                            }
                            // The "1" tag is what the export's JSON_CONTAINS filter selects.
                            activitySchoolApply.setIdentity(List.of("1"));
                            baseService.insert(activitySchoolApply);
                        }
                    });
                }
            });

            // Returned only after every row has passed and been written.
            return Result.success();
        } catch (Throwable e) {
            return Result.error(e.getMessage());
        }
    }

    /**
     * Maps identity text to codes: 运动员 1, 教练 2, 领队 3, 处级领导 4, 替补 5. Any other non-null text also
     * gives 1.
     */
    private Integer getIdentity(String identity){
         if(identity.equals("运动员")){
             return 1;
         }else if(identity.equals("教练")){
             return 2;
         }else if(identity.equals("领队")){
             return 3;
         }else if(identity.equals("处级领导")){
             return 4;
         }else if(identity.equals("替补")){
             return 5;
         }else{
             return 1;
         }
    }

}
