/*
 * Starts the NutzBoot application and serves as the main MVC module, which maps the home page and
 * the login page to Beetl templates. The bean is declared with create = "init", so the IoC
 * container calls init after dao is injected. init creates tables for the entity classes under
 * io.v.nutz and then runs db/init.sql one statement at a time.
 */
package io.v.nutz;

import io.v.nutz.sys.models.User;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Streams;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 启动类, 也是 MVC 主模块: 首页与登录页; 启动后建表并执行 db/init.sql(视图、关联表与初始数据)
 */
@IocBean(create = "init")
public class MainLauncher {

    @Inject
    private Dao dao;

    @At("/")
    @Ok("beetl:index.html")
    public void index() {
    }

    /**
     * GET 显示登录页, POST 由 Shiro authc 过滤器完成登录, 失败时回到此页
     */
    @At("/user/login")
    @Ok("beetl:login.html")
    public void login() {
    }

    public void init() throws Exception {
        // The false argument keeps existing tables instead of dropping them. The filter returns
        // false for User, so no table is generated from that class.
        Daos.createTablesInPackage(dao, "io.v.nutz", false, (klass, table) -> klass != User.class);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("db/init.sql")) {
            // A statement ends at a semicolon followed by optional whitespace and a newline, so a
            // semicolon inside a line does not split it. For example, "A;\n\nB" gives "A" and "B".
            for (String statement : new String(Streams.readBytes(in), StandardCharsets.UTF_8).split(";\\s*\n")) {
                // Skips pieces that are only whitespace, which would otherwise go to execute as
                // empty SQL.
                if (!Strings.isBlank(statement)) {
                    dao.execute(Sqls.create(statement));
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new NbApp().setArgs(args).setPrintProcDoc(true).run();
    }
}
