/*
 * Manages a tree of activity units, where each unit points to its parent through parentId and the
 * parent carries a hasChildren flag. Adding and deleting a unit keep that flag in step with the
 * parent's remaining children, and deletion removes the whole subtree. The tree endpoint builds
 * nested child lists from one starting unit, and the person lookup returns a unit's staff, both as
 * a paged list and as a separate list of holders of one fixed role. All unit reads and writes go
 * through the injected ViService; person queries go through SysUserService.
 */
package io.v.nutz.activity.controller.basic;

import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityBasicUnit;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.AsyncService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.services.SysUnitClassService;
import io.v.nutz.sys.services.SysUserService;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
@At("/platform/activity/basic/unit")
@Ok("json:full")
public class ActivityUnitController {
    private static final Logger log = LoggerFactory.getLogger(ActivityUnitController.class);
    @Inject("ActivityBasicUnit")
    private ViService<ActivityBasicUnit> basicUnitViService;
    @Inject
    private SysUnitClassService sysUnitClassService;
    @Inject
    private AsyncService asyncService;
    @Inject
    private SysUserService sysUserService;

    @At("")
    @Ok("beetl:platform/activity/basic/ActivityUnit.html")
    @RequiresPermissions("activity.basic.unit")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(String parentId, PageForm pageForm) {
        CndPlus cnd = CndPlus.create();
        // The parentId filter is added through andExcludeEmpty rather than Cnd.where.
        cnd.andExcludeEmpty("parentId", "=", parentId);
        return basicUnitViService.list(pageForm, cnd);
    }

    @At
    @ViReturn
    public Object findOne(String id) {
        return basicUnitViService.fetch(id);
    }


    @At
    @ViReturn
    public Object doAdd(ActivityBasicUnit activityBasicUnit) {

        // Unit codes must be unique across all units, so any existing row with the same code
        // blocks the insert.
        if (basicUnitViService.count(Cnd.where("unitcode", "=", activityBasicUnit.getUnitcode())) > 0) {
            return Result.error("单位代码已存在");
        }
        //更新上级是否有子节点
        basicUnitViService.update(Chain.make("hasChildren", true), Cnd.where("id", "=", activityBasicUnit.getParentId()));
        basicUnitViService.insert(activityBasicUnit);
        return null;
    }

    @At
    @ViReturn
    public Object doEdit(ActivityBasicUnit activityBasicUnit) {
        // Excluding the unit's own id lets an edit keep its current code; only another unit
        // holding that code is rejected.
        if (basicUnitViService.count(Cnd.where("unitcode", "=", activityBasicUnit.getUnitcode()).and("id", "!=", activityBasicUnit.getId())) > 0) {
            return Result.error("单位代码已存在");
        }
        basicUnitViService.update(activityBasicUnit);
        return null;
    }

    @At
    @ViReturn
    public Object doDelete(String id) {
        ActivityBasicUnit unit = basicUnitViService.fetch(id);
        // Counts the unit's siblings without the unit itself. For example, a parent with children
        // A and B gives 1 when deleting A, so the parent keeps hasChildren true; deleting B
        // afterwards gives 0 and sets it to false.
        int count = basicUnitViService.count(Cnd.where("parentId", "=", unit.getParentId()).and("id", "!=", id));
        basicUnitViService.update(Chain.make("hasChildren", count > 0), Cnd.where("id", "=", unit.getParentId()));
        delete(id);
        return null;
    }

    /**
     * Deletes depth first: each child's subtree is removed by recursion, then the rows under this
     * id, then the unit itself.
     */
    private void delete(String id) {
        Cnd cnd = Cnd.where("parentId", "=", id);
        List<ActivityBasicUnit> units = basicUnitViService.query(cnd);
        for (ActivityBasicUnit unit : units) {
            delete(unit.getId());
        }
        basicUnitViService.clear(cnd);
        basicUnitViService.delete(id);
    }

    @At
    public Object getUnitTreeData() {
        try {
            List list = new ArrayList();
            // Fetches a single unit with an empty condition and uses it as the root of the
            // returned tree.
            ActivityBasicUnit school = basicUnitViService.fetch(Cnd.NEW());
            school.setChild(child(school.getId()));
            list.add(school);
            return Result.success().addData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error("获取单位信息失败");
        }
    }

    /**
     * Recursively attaches each unit's children, issuing one query per unit in the subtree.
     */
    private List<ActivityBasicUnit> child(String parentId) {
        List<ActivityBasicUnit> units = basicUnitViService.query(Cnd.where("parentId", "=", parentId));
        units.forEach((u) -> {
            u.setChild(child(u.getId()));
        });
        return units;
    }

    @Ok("json")
    @At
    public Object getUnit2() {
        try {
            // Returns the units at unitlevel 2, ordered by location. This action's @Ok("json")
            // replaces the class-level json:full view.
            return Result.success().addData(basicUnitViService.query(Cnd.where("unitlevel", "=", 2).asc("location")));
        } catch (Exception e) {
            return Result.error();
        }
    }

    /**
     * 根据单位id查询工作人员信息
     * @param unitId
     */
    @At
    @ViReturn
    public Object findPersonByUnitId(PageForm pageForm, String unitId) {
        NutMap map = new NutMap();
        CndPlus userCnd = CndPlus.create();
        userCnd.andExcludeEmpty("unitid","=",unitId);
        // 搜索字段名直接拼入SQL，只接受标识符形式的字段名
        boolean searchable = Strings.isNotBlank(pageForm.getSearchName()) && Strings.isNotBlank(pageForm.getSearchKeyword())
                && pageForm.getSearchName().matches("[A-Za-z_][A-Za-z0-9_.]*");
        // The same search test feeds both the paged list and the principal query, so both lists
        // are filtered alike.
        if (searchable) {
            userCnd.where().andLike(pageForm.getSearchName(),pageForm.getSearchKeyword());
        }
        userCnd.asc("member");
        // Raw SQL with a $condition placeholder, so the CndPlus built below supplies the WHERE
        // clause. The unit column is qualified with su. because the join brings in sys_user_role
        // columns.
        Sql sql = Sqls.create("SELECT\n" +
                "\tsu.*\n" +
                "FROM\n" +
                "\tsys_user su\n" +
                "\tLEFT JOIN sys_user_role sur ON sur.userId = su.id\n" +
                "    $condition\n");
        CndPlus principalCnd = CndPlus.create();
        principalCnd.andExcludeEmpty("sur.roleId","=","dd35baa967f84bcca823ec7e72be2ec8");//负责人
        principalCnd.andExcludeEmpty("su.unitid","=",unitId);
        if (searchable) {
            principalCnd.where().andLike(pageForm.getSearchName(),pageForm.getSearchKeyword());
        }
        sql.setCondition(principalCnd);
        // Only the user list is paged and sorted by member; the principal list is returned whole.
        map.setv("userList",sysUserService.listPageMap(pageForm.getPageNumber(),pageForm.getPageSize(),userCnd));
        map.setv("principal",sysUserService.listMap(sql));
        return map;
    }


}
