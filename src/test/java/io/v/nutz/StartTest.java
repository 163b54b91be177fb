/*
 * Smoke tests that the admin can log in and read the settings tree, and that requests without a
 * valid login are redirected.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.nutz.lang.util.NutMap;

public class StartTest extends AppTest {

    @Test
    public void adminLogsInAndReadsSettingsTree() {
        // db/init.sql 的根及其下的三类设置
        List<NutMap> tree = admin().rows("/platform/activity/basic/basic/settings/getTreeData");
        assertEquals("SETTINGS", tree.get(0).getString("code"));
        // Child order matters: the codes must come back in exactly this sequence.
        assertEquals(List.of("COMPETITION_CATEGORY", "DISTANCE", "EXERCISE_TYPE"), tree.get(0).getList("child", NutMap.class).stream().map(v -> v.get("code")).toList());
    }

    @Test
    public void pagesNeedLogin() {
        // A wrong password leaves the session anonymous, so the action answers with a 302 redirect
        // instead of data.
        Client anonymous = new Client("admin", "wrong");
        assertEquals(302, anonymous.send("/platform/activity/basic/basic/settings/getTreeData").statusCode());
    }
}
