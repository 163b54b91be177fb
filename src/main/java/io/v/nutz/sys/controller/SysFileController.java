/*
 * Handles authenticated single-file uploads. The file is written to FTP in a per-day directory
 * under a random name. A sys_file row then records the submitted name and the stored path, and the
 * inserted row is returned as JSON.
 */
package io.v.nutz.sys.controller;

import io.v.nutz.sys.models.Sys_file;

import java.io.IOException;
import java.io.InputStream;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Files;
import org.nutz.lang.Times;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

/**
 * 附件上传: 文件存到 FTP 服务器, 并记入 sys_file(年度总结的 files、活动的 image 即这些行)
 */
@IocBean
@At("/platform/file")
public class SysFileController {

    @Inject
    private FtpService ftpService;
    @Inject
    private Dao dao;

    @At
    @Ok("json")
    @RequiresAuthentication
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    public Object upload(@Param("file") TempFile file) throws IOException {
        // The directory is /upload/ followed by the current day as yyyyMMdd.
        String dir = "/upload/" + Times.format("yyyyMMdd", Times.now());
        String suffix = Files.getSuffix(file.getSubmittedFileName());
        // A random name keeps two uploads with the same submitted name from overwriting each
        // other; the suffix keeps the extension.
        String name = R.UU32() + suffix;
        // try-with-resources closes the upload stream whether or not the FTP call succeeds.
        try (InputStream in = file.getInputStream()) {
            // A failed upload throws before the insert, so no sys_file row is written for a file
            // that is not on the server.
            if (!ftpService.upload(dir, name, in)) {
                throw new IOException("上传到FTP失败: " + file.getSubmittedFileName());
            }
        }
        Sys_file sysFile = new Sys_file();
        sysFile.setName(file.getSubmittedFileName());
        sysFile.setFilepath(dir + "/" + name);
        return dao.insert(sysFile);
    }
}
