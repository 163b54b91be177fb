/*
 * Keeps a tree of activity basic settings, where each row's parentId holds another row's id and
 * the root row has parentId "0". The page and tree endpoints read it and the add, edit and delete
 * endpoints change it. getTreeData and doDelete walk the tree recursively through the private
 * child method and through doDelete itself. doAdd also flags the parent row as having children
 * before it inserts the new row.
 */
package io.v.nutz.activity.controller.basic;

import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityBasicSettings;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.AsyncService;
import io.v.nutz.service.ViService;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * @ClassName: ActivityBasicSettingsController
 * @Description: 活动基础设置管理
 */
@IocBean
@Ok("json:full")
@At("/platform/activity/basic/basic/settings")
@RequiresAuthentication
public class ActivityBasicSettingsController {
	@Inject("ActivityBasicSettings")
	private ViService<ActivityBasicSettings> basicSettingsViService;

	@Inject
	private AsyncService asyncService;

	@At("")
	@Ok("beetl:platform/activity/basic/ActivityBasic.html")
	@RequiresPermissions("activity.basic.settings")
	public void index() {
	}

	@At
	@ViReturn
	public Object pageData(String parentId, PageForm pageForm) {
		// Lists one page of the rows under the given parentId, sorted by code.
		CndPlus cnd = CndPlus.create();
		cnd.andExcludeEmpty("parentId", "=", parentId);
		cnd.asc("code");
		return basicSettingsViService.list(pageForm, cnd);
	}

	@At
	@ViReturn
	public Object getTreeData() {
		List<ActivityBasicSettings> list = new ArrayList<>();
		// 查询根节点
		ActivityBasicSettings root = basicSettingsViService.fetch(Cnd.where("parentId", "=", "0"));
		// With no root the endpoint returns null instead of a success result with an empty list.
		if (root != null) {
			// 调用递归操作根节点下的所有子节点
			root.setChild(child(root.getId()));
			list.add(root);
			return Result.success().addData(list);
		}
		return null;
	}

	/**
	 * Runs one query per node: each level's children are read sorted by code, then each child gets
	 * its own children the same way, ending at rows with no children.
	 */
	private List<ActivityBasicSettings> child(String parentId) {
		List<ActivityBasicSettings> basicSettings = basicSettingsViService
				.query(Cnd.where("parentId", "=", parentId).asc("code"));
		basicSettings.forEach(v -> v.setChild(child(v.getId())));
		return basicSettings;
	}

	@At
	@ViReturn
	@RequiresPermissions("activity.basic.settings")
	public Object doAdd(ActivityBasicSettings activityBasicSettings) {
		// The code must be unique across the whole table, not only among siblings.
		if (basicSettingsViService.count(Cnd.where("code", "=", activityBasicSettings.getCode())) > 0) {
			return Result.error("代码已存在");
		}
		// Marks the parent before inserting; if parentId matches no row the update changes nothing
		// and the insert still runs.
		basicSettingsViService.update(Chain.make("hasChildren", true),
				Cnd.where("id", "=", activityBasicSettings.getParentId()));
		basicSettingsViService.insert(activityBasicSettings);
		return null;
	}

	@At
	@ViReturn
	@RequiresPermissions("activity.basic.settings")
	public Object doEditType(ActivityBasicSettings activityBasicSettings) {
		// Only non-null fields of the submitted object are written, so omitted fields keep their
		// stored values.
		basicSettingsViService.updateIgnoreNull(activityBasicSettings);
		return null;
	}

	@At
	@ViReturn
	@RequiresPermissions("activity.basic.settings")
	public Object doDelete(String id) {
		// 删除本身
		basicSettingsViService.delete(id);
		// 删除相应的子项(及其下各级)
		basicSettingsViService.query(Cnd.where("parentId", "=", id)).forEach(v -> doDelete(v.getId()));
		basicSettingsViService.clear(Cnd.where("parentId", "=", id));
		return null;
	}

	@At
	@ViReturn
	public Object getActivityTwoLevelType(String code) {
		// 按代码查询上级设置
		ActivityBasicSettings fetch = basicSettingsViService.fetch(Cnd.where("code", "=", code));
		// An unknown code yields an empty list rather than null.
		if (fetch == null) {
			return new ArrayList<>();
		}
		// 根据查询的结果进行相对应的查询
		return basicSettingsViService
				.query(Cnd.where("parentId", "=", fetch.getId()).asc("code"));
	}

}
