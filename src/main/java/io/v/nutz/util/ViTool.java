/*
 * Sets the response headers for an Excel download whose file name may contain non-ASCII text.
 */
package io.v.nutz.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ViTool {

    /**
     * 设置Excel下载响应头, 文件名按UTF-8编码
     */
    public static void excelResponse(HttpServletResponse response, String fileName) throws IOException {
        response.setContentType("application/vnd.ms-excel");
        response.setCharacterEncoding("UTF-8");
        // URLEncoder turns spaces into +, so they are changed to %20, e.g. "a b.xls" becomes
        // a%20b.xls. The same name fills both filename and the UTF-8 filename*.
        String name = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"; filename*=UTF-8''" + name);
    }
}
