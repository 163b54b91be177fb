/*
 * Sanitises paging input from the client: the sort direction and the field names used for search
 * and sort.
 */
package io.v.nutz.base.utils;

public class PageUtil {

    /**
     * 前端排序方向 ascending 为升序, 其余为降序
     */
    public static String getOrder(String pageOrderBy) {
        return "ascending".equalsIgnoreCase(pageOrderBy) ? "asc" : "desc";
    }

    /**
     * 是否为列名(可带表别名), 搜索与排序的字段名只取列名
     */
    public static boolean isColumnName(String name) {
        // Accepts a column or alias.column, e.g. u.loginname, and rejects spaces, quotes and a
        // leading digit.
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    }
}
