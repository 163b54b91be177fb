package io.v.nutz.base.utils;

public class PageUtil {

    /**
     * 前端排序方向 ascending 为升序, 其余为降序
     */
    public static String getOrder(String pageOrderBy) {
        return "ascending".equalsIgnoreCase(pageOrderBy) ? "asc" : "desc";
    }
}
