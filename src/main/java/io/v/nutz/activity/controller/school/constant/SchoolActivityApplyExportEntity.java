/*
 * Holds one row of the activity application export. Each @Excel field becomes a sheet column under
 * its header name, with up to six project columns per person. The Integer fields have no @Excel
 * annotation, so they produce no column in the sheet.
 */
package io.v.nutz.activity.controller.school.constant;

import cn.afterturn.easypoi.excel.annotation.Excel;

import lombok.Data;

// 报名导出行
@Data
public class SchoolActivityApplyExportEntity {

    @Excel(name = "姓名")
    private String userName;

    @Excel(name = "性别")
    private String sex;

    @Excel(name = "组别")
    private String groupName;

    @Excel(name = "项目一")
    private String projectNameOne;

    @Excel(name = "项目二")
    private String projectNameTwo;

    @Excel(name = "项目三")
    private String projectNameThree;

    @Excel(name = "项目四")
    private String projectNameFour;

    @Excel(name = "项目五")
    private String projectNameFive;

    @Excel(name = "项目六")
    private String projectNameSix;

    // 排序用
    private Integer sexOrder;

    private Integer awardsMode;

    private Integer groupNameOrder;

    private Integer projectNameLocation;

    private Integer distance;

    public SchoolActivityApplyExportEntity() {
    }
}
