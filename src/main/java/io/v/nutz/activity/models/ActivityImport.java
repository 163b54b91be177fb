/*
 * Groups the row types used for Excel import. applyUser maps one sheet row through its header
 * names (job number, project code and identity) into strings.
 */
package io.v.nutz.activity.models;

import cn.afterturn.easypoi.excel.annotation.Excel;

import lombok.Data;

public class ActivityImport {

    // 报名导入行
    @Data
    public static class applyUser {

        @Excel(name = "工号")
        private String loginName;

        @Excel(name = "项目编号")
        private String projectCode;

        @Excel(name = "身份")
        private String identity;

        public applyUser() {
        }
    }
}
