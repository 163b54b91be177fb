package io.v.nutz;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

public class StartTest extends AppTest {

    @Test
    public void adminLogsInAndReadsSettingsTree() {
        dao.clear("activity_basic_settings", Cnd.where("parentId", "=", "0"));
        Client admin = admin();
        String code = R.UU16();
        admin.call("/platform/activity/basic/basic/settings/doAdd", "code", code, "name", "根", "parentId", "0");
        String rootId = admin.rows("/platform/activity/basic/basic/settings/pageData", "parentId", "0").get(0).getString("id");
        admin.call("/platform/activity/basic/basic/settings/doAdd", "code", code + "1", "name", "子", "parentId", rootId);
        List<NutMap> tree = admin.rows("/platform/activity/basic/basic/settings/getTreeData");
        assertEquals(code, tree.get(0).getString("code"));
        assertEquals(code + "1", ((List<NutMap>) tree.get(0).get("child")).get(0).get("code"));
    }

    @Test
    public void pagesNeedLogin() {
        Client anonymous = new Client("admin", "wrong");
        assertEquals(302, anonymous.send("/platform/activity/basic/basic/settings/getTreeData").statusCode());
    }
}
