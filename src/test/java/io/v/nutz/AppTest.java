/*
 * Base class for the integration tests. The first @BeforeClass starts the app on a fixed port and
 * keeps its Dao; later test classes reuse both through the static fields. Tests create users and
 * roles straight in the database, then drive the app over HTTP with Client. Client logs in when
 * constructed and keeps the session cookie.
 */
package io.v.nutz;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.util.ByteSource;
import org.junit.BeforeClass;
import org.nutz.boot.NbApp;
import org.nutz.dao.Chain;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/**
 * 测试基类: 整个测试 JVM 只启动一次程序(端口 18080), 通过 HTTP 以登录会话调用
 */
public abstract class AppTest {

    /** 端口可用 -Dtest.port 改 */
    protected static final String PORT = System.getProperty("test.port", "18080");

    /**
     * PORT here must match the jetty.port that startApp sets.
     */
    protected static final String BASE = "http://127.0.0.1:" + PORT;

    protected static NbApp app;

    protected static Dao dao;

    @BeforeClass
    public static void startApp() {
        // The static guard lets each test class reuse the running app, instead of starting a
        // second server on the same port.
        if (app == null) {
            // Set before execute, so the server binds to PORT.
            System.setProperty("jetty.port", PORT);
            app = new NbApp(MainLauncher.class);
            app.execute();
            // The Dao comes from the app's IoC, so test rows go to the same database the app
            // reads.
            dao = app.getAppContext().getIoc().get(Dao.class);
        }
    }

    /** 新用户(密码 pw), 带角色代码、所属工会与单位, 返回其 id */
    protected static String user(String loginname, String unionId, String unitId, String... roles) {
        String id = R.UU32(), salt = R.UU32();
        // The password is hashed the way UserRealm expects: SHA-256 of pw with this user's salt,
        // 1024 iterations, stored as hex. That lets a Client log in with pw.
        dao.insert("sys_user", Chain.make("id", id).add("loginname", loginname).add("username", loginname)
                .add("salt", salt).add("password", new Sha256Hash("pw", ByteSource.Util.bytes(salt), 1024).toHex())
                .add("unionId", unionId).add("unitid", unitId).add("sex", "男"));
        for (String role : roles) {
            // Each role must be a sys_role id, such as one returned by role().
            dao.insert("sys_user_role", Chain.make("userId", id).add("roleId", role));
        }
        return id;
    }

    /** 一个已登录的浏览器会话 */
    protected static class Client {
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public Client(String loginname, String password) {
            // The login result is ignored; a wrong password leaves the session anonymous, which
            // StartTest.pagesNeedLogin relies on.
            send("/user/login", "username", loginname, "password", password);
        }

        /** POST 表单, 返回原始应答 */
        public HttpResponse<byte[]> send(String path, Object... kv) {
            StringBuilder form = new StringBuilder();
            // kv alternates name and value, and only the values are encoded; e.g. ("a", 1, "b", "x
            // y") gives a=1&b=x+y. An odd length throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < kv.length; i += 2) {
                form.append(form.length() > 0 ? "&" : "").append(kv[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(kv[i + 1]), StandardCharsets.UTF_8));
            }
            try {
                return http.send(HttpRequest.newBuilder(URI.create(BASE + path))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
            } catch (Exception e) {
                // Checked send failures are rethrown unchecked, so test methods need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }

        /** 本会话的 Cookie 头 */
        public String cookie() {
            // Takes the first stored cookie as the session cookie; this throws if the app set
            // none.
            return ((CookieManager) http.cookieHandler().get()).getCookieStore().getCookies().get(0).toString();
        }

        /** POST 表单, 返回 JSON(对象、数组或值) */
        public Object call(String path, Object... kv) {
            return Json.fromJson(new String(send(path, kv).body(), StandardCharsets.UTF_8));
        }

        /** 以 {code,msg,data} 包装的应答 */
        public NutMap result(String path, Object... kv) {
            // Round-trips through JSON so that the parsed value comes back as a NutMap.
            return NutMap.WRAP(Json.toJson(call(path, kv)));
        }

        /** 包装应答里 data 的列表(分页时取 list) */
        public List<NutMap> rows(String path, Object... kv) {
            Object data = result(path, kv).get("data");
            // A paged data object holds its rows under list; a plain array is used as it is.
            return Json.fromJsonAsList(NutMap.class, Json.toJson(data instanceof java.util.Map ? ((java.util.Map<?, ?>) data).get("list") : data));
        }
    }

    /** 新角色(代码即 id), 带这些权限 */
    protected static String role(String... permissions) {
        String id = R.UU32();
        // code equals id, so the same value is the sys_user_role key, the sys_role_permission key
        // and the role name that Shiro checks.
        dao.insert("sys_role", Chain.make("id", id).add("code", id));
        for (String permission : permissions) {
            dao.insert("sys_role_permission", Chain.make("roleId", id).add("permission", permission));
        }
        return id;
    }

    /** 已登录而无任何权限的用户 */
    protected static Client plain() {
        String loginname = R.UU16();
        // Has no union, unit or roles, so any action that checks permissions should refuse this
        // user.
        user(loginname, null, null);
        return new Client(loginname, "pw");
    }

    protected static Client admin() {
        // Relies on an admin account with this password already being in the database.
        return new Client("admin", "admin123");
    }
}
