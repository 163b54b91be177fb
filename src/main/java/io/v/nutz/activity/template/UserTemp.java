/*
 * Holds one row of a user import spreadsheet; only the 工号 and 姓名 columns are mapped.
 */
package io.v.nutz.activity.template;

import cn.afterturn.easypoi.excel.annotation.Excel;

import lombok.Data;

// 用户导入模板
@Data
public class UserTemp {

    @Excel(name = "工号")
    private String loginname;

    @Excel(name = "姓名")
    private String username;

    private String remarks;
}
