/*
 * Integration tests for the activity basic-data HTTP endpoints: the settings tree, units, events,
 * participant scope and grouped users. Requests go through two shared sessions, an administrator
 * and a leader with role H04 whose role is granted only the scope and user pages, and results are
 * checked against responses or the database. people() runs once and seeds three users under one
 * random union prefix; their attributes differ so that each scope filter selects a known subset.
 * Rows made inside a test carry the per-instance `code` prefix, and the values helper uses that
 * prefix to drop rows left by other tests or runs. Forms are flat name/value arrays joined with
 * addAll, so a key may repeat.
 */
package io.v.nutz.basic;

import static org.apache.commons.lang3.ArrayUtils.addAll;
import static org.junit.Assert.*;

import io.v.nutz.AppTest;
import io.v.nutz.activity.models.*;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.*;
import org.nutz.dao.*;
import org.nutz.integration.jedis.RedisService;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/**
 * 基础数据: 基础设置树、活动单位、活动项目、参加人员的筛选与分组(scope)、分组人员(user)
 */
public class BasicDataTest extends AppTest {

    /**
     * Base paths; every call appends the action name, such as "doAdd" or "pageData".
     */
    static final String SETTINGS = "/platform/activity/basic/basic/settings/", UNIT = "/platform/activity/basic/unit/",
            EVENT = "/platform/activity/basic/event/", SCOPE = "/platform/activity/basic/scope/", USER = "/platform/activity/basic/user/";

    /**
     * Shared by all tests and created once in people(), after the rows they depend on exist.
     */
    static Client admin, leader;

    /** 本类的工会(三人工号的前缀)、单位、三个人、角色、H04 负责人的工会(即其工号) */
    static String union, unit, first, second, third, role, leaderUnion;

    /**
     * An instance field, so each test method (JUnit 4 builds a new instance per method) gets its
     * own prefix for codes, unit codes and event names.
     */
    final String code = R.UU16();

    @BeforeClass
    public static void people() {
        // Login names are union + "1", "2", "3", so sorting by login name always gives first,
        // second, third.
        union = R.UU16();
        unit = R.UU16();
        // Attribute table behind the scope expectations: first is in `unit`, male, 在编/在职, union
        // member only; second is in another unit, female, 合同/退休, welfare member only; third is in
        // `unit`, female, 在编/在职, both member and welfare. For example, sexTypes 女 gives second and
        // third, and memberTypes 福利会员 gives second and third.
        first = person("1", unit, "男", "1980-05-01", "在编", "在职", 1, 0);
        second = person("2", R.UU16(), "女", "1995-05-01", "合同", "退休", 0, 1);
        third = person("3", unit, "女", "1960-05-01", "在编", "在职", 1, 1);
        // Only third is a fund member, which is the only user the 基金会员 filter returns.
        dao.insert("sick_fund_member", Chain.make("loginname", third));
        // Only first has role H03, with jdhid set to the union; the roleIds and teacherMeetingId
        // filters each return just first.
        dao.insert("sys_user_role", Chain.make("userId", first).add("roleId", "H03").add("jdhid", union));
        // Only second joins the club keyed by the union, so clubId returns second.
        dao.insert("sys_club_user", Chain.make("userid", second).add("clubid", union));
        // Links `unit` to the union so activity-union/unit filters on the user page resolve
        // through it.
        dao.insert("activity_basic_unit", Chain.make("id", unit).add("unionid", union));
        // Role id, role code, role name and the leader's login name are one random value.
        role = leaderUnion = R.UU16();
        dao.insert("sys_role", Chain.make("id", role).add("code", role).add("system_name", role));
        // Only the scope and user pages are granted; settings actions therefore answer the leader
        // with a 302 redirect.
        for (String page : new String[] {"scope", "user"}) {
            dao.insert("sys_role_permission", Chain.make("roleId", role).add("permission", "activity.basic." + page));
        }
        user(leaderUnion, leaderUnion, null, "H04", role);
        admin = admin();
        leader = new Client(leaderUnion, "pw");
    }

    /**
     * Writes a sys_user row whose id and login name are both union + suffix and returns that login
     * name. member and welfare are 0/1 flags.
     */
    static String person(String suffix, String unitId, String sex, String birthday, String personType, String userState, int member, int welfare) {
        dao.insert("sys_user", Chain.make("id", union + suffix).add("loginname", union + suffix).add("username", "人" + suffix).add("unionId", union)
                .add("unitid", unitId).add("sex", sex).add("birthday", birthday).add("personType", personType).add("userState", userState)
                .add("member", member).add("welfareMember", welfare));
        return union + suffix;
    }

    /** 各行 key 列里以 prefix 开头的值 */
    static List<String> values(List<NutMap> rows, String key, String prefix) {
        // Null values are skipped and response order is kept; an empty prefix keeps every non-null
        // value.
        return rows.stream().map(row -> row.getString(key)).filter(v -> v != null && v.startsWith(prefix)).toList();
    }

    /** 管理员所得列表里本测试的值 */
    List<String> mine(String path, String key, Object... form) {
        // Lists the admin sees, cut down to values starting with this test's `code`.
        return values(admin.rows(path, form), key, code);
    }

    static NutMap data(Client client, String path, Object... form) {
        return client.result(path, form).getAs("data", NutMap.class);
    }

    /** 列表里本类三人的工号(按工号升序) */
    static List<String> names(Client client, String path, Object... filters) {
        // First page of 50 sorted ascending by u.loginname; the caller's filters are appended
        // after these entries.
        Object[] page = {"pageNumber", 1, "pageSize", 50, "pageOrderName", "u.loginname", "pageOrderBy", "ascending"};
        // Filtering on the union prefix removes users of other unions, such as those from earlier
        // runs.
        return values(client.rows(path, addAll(page, filters)), "loginName", union);
    }

    static List<String> scope(Object... filters) {
        // Every scope query is limited to this class's union, so the other users in the table stay
        // out.
        return names(admin, SCOPE + "pageData", addAll(filters, "unionId", union));
    }

    /** 按条件存为新分组, 返回分组id */
    static int newGroup(Client client, Object... filters) {
        // Type 2 with a name creates a new group; scopeSavesUsersIntoNewAndExistingGroup instead
        // passes type 1 with setGroupId to add people to an existing group. The response data
        // holds the numeric group id.
        Object[] group = {"setGroupType", 2, "setGroupName", "组" + union};
        return (Integer) client.result(SCOPE + "doSetActivityUser", addAll(group, filters)).get("data");
    }

    String addSetting(String suffix, String parentId) {
        // The add action's response is not used; the id is read back through the code, which is
        // unique per test and suffix.
        admin.call(SETTINGS + "doAdd", "code", code + suffix, "name", "名" + suffix, "parentId", parentId);
        return dao.fetch(ActivityBasicSettings.class, Cnd.where("code", "=", code + suffix)).getId();
    }

    String addUnit(String suffix, String parentId, Object... fields) {
        // Caller fields come first and unitcode/parentId are appended, so the unit code is always
        // code + suffix.
        admin.call(UNIT + "doAdd", addAll(fields, "unitcode", code + suffix, "parentId", parentId));
        return dao.fetch(ActivityBasicUnit.class, Cnd.where("unitcode", "=", code + suffix)).getId();
    }

    /** Excel 某列各行的文字 */
    static List<String> column(byte[] excel, int index) throws Exception {
        List<String> values = new ArrayList<>();
        // Reads the first sheet only. Every row must have a string cell at `index`, the header row
        // included.
        WorkbookFactory.create(new ByteArrayInputStream(excel)).getSheetAt(0).forEach(row -> values.add(row.getCell(index).getStringCellValue()));
        return values;
    }

    /** 管理员上传一张 工号/姓名 表 */
    static NutMap upload(String path, Object groupId, String... loginnames) throws Exception {
        XSSFWorkbook book = new XSSFWorkbook();
        Sheet sheet = book.createSheet();
        // Header row: column 0 is 工号 and column 1 is 姓名. Data rows fill only column 0, starting at
        // row 1.
        sheet.createRow(0).createCell(1).setCellValue("姓名");
        sheet.getRow(0).createCell(0).setCellValue("工号");
        for (int i = 0; i < loginnames.length; i++) {
            sheet.createRow(i + 1).createCell(0).setCellValue(loginnames[i]);
        }
        // The union string doubles as the multipart boundary. The body is a groupId text field
        // followed by the workbook as a file part.
        String part = "--" + union + "\r\nContent-Disposition: form-data; name=";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A scope import passes an empty groupId; a user import passes the group id.
        body.write((part + "groupId\r\n\r\n" + groupId + "\r\n" + part + "file; filename=u.xlsx\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        book.write(body);
        body.write(("\r\n--" + union + "--\r\n").getBytes());
        // A fresh HttpClient whose CookieManager keeps the login session cookie for the upload
        // that follows in the same client.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Logs in as the administrator with a form post; only the cookie matters, so the body is
        // discarded.
        http.send(post("/user/login", "application/x-www-form-urlencoded", "username=admin&password=admin123".getBytes()), HttpResponse.BodyHandlers.discarding());
        String answer = http.send(post(path, "multipart/form-data; boundary=" + union, body.toByteArray()), HttpResponse.BodyHandlers.ofString()).body();
        return NutMap.WRAP(answer).getAs("data", NutMap.class);
    }

    static HttpRequest post(String path, String type, byte[] body) {
        // BASE comes from AppTest; every request here is a POST with an explicit content type.
        return HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
    }

    static RedisService redis() {
        // Looks up the app's own RedisService from its Ioc container so tests can check the import
        // keys directly.
        return app.getAppContext().getIoc().get(RedisService.class);
    }

    @Test
    public void settingsAddPageEditDeleteAndTwoLevelType() {
        // The parent hangs under a random id. Child "1" is added before child "0", so the expected
        // order below is not insertion order.
        String parentId = addSetting("", R.UU16()), childId = addSetting("1", parentId);
        List<String> children = List.of(code + "0", code + "1");
        addSetting("0", parentId);
        // The same code again is refused with a message rather than a second row.
        assertEquals("代码已存在", admin.result(SETTINGS + "doAdd", "code", code + "1").get("msg"));
        assertEquals(children, mine(SETTINGS + "pageData", "code", "parentId", parentId));
        assertTrue(dao.fetch(ActivityBasicSettings.class, parentId).getHasChildren());
        // Given the parent's code, the two-level query returns the parent's children.
        assertEquals(children, mine(SETTINGS + "getActivityTwoLevelType", "code", "code", code));
        admin.call(SETTINGS + "doEditType", "id", childId, "name", "改名");
        assertEquals("改名", dao.fetch(ActivityBasicSettings.class, childId).getName());
        // Each settings action sent by the leader is redirected (302) instead of running.
        assertEquals(List.of(302, 302, 302), List.of("doAdd", "doEditType", "doDelete").stream().map(a -> leader.send(SETTINGS + a, "id", childId).statusCode()).toList());
        // Deleting the parent removes its child too: neither id remains.
        admin.call(SETTINGS + "doDelete", "id", parentId);
        assertEquals(0, dao.count(ActivityBasicSettings.class, Cnd.where("id", "in", List.of(parentId, childId))));
    }

    @Test
    public void unitAddFindEditDelete() {
        // Tree used below: parent → first, second; first → grandchild.
        String parentId = addUnit("", R.UU16()), firstId = addUnit("1", parentId), secondId = addUnit("2", parentId);
        String grandchildId = addUnit("11", firstId);
        assertEquals("单位代码已存在", admin.result(UNIT + "doAdd", "unitcode", code + "1").get("msg"));
        assertEquals(true, data(admin, UNIT + "findOne", "id", parentId).get("hasChildren"));
        // Editing first to take second's existing code is refused.
        assertEquals("单位代码已存在", admin.result(UNIT + "doEdit", "id", firstId, "unitcode", code + "2").get("msg"));
        admin.call(UNIT + "doEdit", "id", firstId, "unitcode", code + "3", "name", "新名", "parentId", parentId, "hasChildren", true);
        assertEquals("新名", data(admin, UNIT + "findOne", "id", firstId).get("name"));
        // Compared as sets because the order of this page is not asserted.
        assertEquals(Set.of(code + "2", code + "3"), Set.copyOf(mine(UNIT + "pageData", "unitcode", "parentId", parentId)));
        // Deleting first also deletes its grandchild, while the parent keeps hasChildren because
        // second remains.
        admin.call(UNIT + "doDelete", "id", firstId);
        assertNull(dao.fetch(ActivityBasicUnit.class, grandchildId));
        assertTrue(dao.fetch(ActivityBasicUnit.class, parentId).getHasChildren());
        // Once the last child is gone, the parent's hasChildren turns false.
        admin.call(UNIT + "doDelete", "id", secondId);
        assertFalse(dao.fetch(ActivityBasicUnit.class, parentId).getHasChildren());
    }

    @Test
    public void unitTreeAndLevelTwoUnits() {
        // "b" is added before "a", with location 2 against 1; getUnit2 is expected to return "a"
        // first.
        addUnit("b", R.UU16(), "unitlevel", 2, "location", 2);
        addUnit("a", R.UU16(), "unitlevel", 2, "location", 1);
        assertEquals(List.of(code + "a", code + "b"), mine(UNIT + "getUnit2", "unitcode"));
        // 树根是表里(按主键)的第一行: db/init.sql 的"学校"
        addUnit("1", addUnit("", "00000000000000000000000000000001"));
        // Children of the tree's first root node, narrowed to this test's unit.
        List<NutMap> nodes = admin.rows(UNIT + "getUnitTreeData").get(0).getList("child", NutMap.class);
        nodes.removeIf(node -> !code.equals(node.get("unitcode")));
        assertEquals(code + "1", nodes.get(0).getList("child", NutMap.class).get(0).get("unitcode"));
        // Removes the added unit; its child goes with it, as unitAddFindEditDelete shows for
        // deletes.
        admin.call(UNIT + "doDelete", "id", nodes.get(0).get("id"));
    }

    @Test
    public void unitPersonsAndPrincipal() {
        // An extra user in the same unit; the search below must leave it out of the result.
        user(code, null, unit);
        // Giving third this role row is what puts third, and only third, in the principal list.
        dao.insert("sys_user_role", Chain.make("userId", third).add("roleId", "dd35baa967f84bcca823ec7e72be2ec8"));
        // Keyword search on loginname with the union prefix, so only first and third of `unit`
        // match.
        NutMap data = data(admin, UNIT + "findPersonByUnitId", "unitId", unit, "pageNumber", 1, "pageSize", 9, "searchName", "loginname", "searchKeyword", union);
        assertEquals(Set.of(first, third), Set.copyOf(values(data.getAs("userList", NutMap.class).getList("list", NutMap.class), "loginname", "")));
        assertEquals(List.of(third), values(data.getList("principal", NutMap.class), "loginname", ""));
    }

    @Test
    public void eventChoicesComeFromSettings() {
        // Each event choice list reads the children of its own fixed settings parent; one child is
        // added under each parent, and "s" under the new type.
        addSetting("g", "60f9c36cadce493494a2373cc64d216f");
        addSetting("d", "d6d9196e87184729abd0dca1bd5df984");
        String type = addSetting("t", "f708d6343c9542b791d32532f860d120");
        addSetting("s", type);
        assertEquals(List.of(code + "g"), mine(EVENT + "focusGroup", "code"));
        assertEquals(List.of(code + "d"), mine(EVENT + "focusDistance", "code"));
        assertEquals(List.of(code + "t"), mine(EVENT + "exerciseType", "code"));
        // Sub-types are the children of the chosen exerciseType setting.
        assertEquals(List.of(code + "s"), mine(EVENT + "changeExercise_typeList", "code", "exerciseType", type));
    }

    @Test
    public void eventPageDataFilters() {
        String group = addSetting("g", R.UU16()), type = addSetting("t", R.UU16()), activityId = R.UU16();
        // Men's event: isMenWomen 1, projectType 1. Women's event: isMenWomen 2, projectType 2,
        // with an exercise type.
        admin.call(EVENT + "doAdd", "allName", code + "男", "competitionCategory", group, "isMenWomen", 1, "projectType", 1);
        admin.call(EVENT + "doAdd", "allName", code + "女", "competitionCategory", group, "exerciseType", type, "isMenWomen", 2, "projectType", 2);
        ActivityEvent women = dao.fetch(ActivityEvent.class, Cnd.where("allName", "=", code + "女"));
        // Linking only the women's event to an activity makes it the one flagged whetherEnable and
        // the one found by activityId.
        dao.insert("activity_school_event", Chain.make("id", R.UU32()).add("activityId", activityId).add("eventId", women.getId()));
        // Index 5 holds the isMenWomen value, which the loop below overwrites.
        Object[] page = {"pageNumber", 1, "pageSize", 9, "isMenWomen", 0};
        List<NutMap> rows = admin.rows(EVENT + "pageData", addAll(page, "group", group));
        assertEquals(List.of(code + "男", code + "女"), values(rows, "allName", code));
        // Row 1 is the women's event; row 0's baname is the name of the group setting, "名g".
        assertEquals(List.of(true, "名g"), List.of(rows.get(1).get("whetherEnable"), rows.get(0).get("baname")));
        assertEquals(List.of(code + "女"), mine(EVENT + "pageData", "allName", addAll(page, "events", type)));
        assertEquals(List.of(code + "女"), mine(EVENT + "pageData", "allName", addAll(page, "activityId", activityId)));
        // Filters 2 to 5 alternate: 2 and 4 give the men's event, 3 and 5 the women's event.
        for (int filter = 2; filter <= 5; filter++) {
            page[5] = filter;
            assertEquals(List.of(code + (filter % 2 == 0 ? "男" : "女")), mine(EVENT + "pageData", "allName", addAll(page, "group", group)));
        }
        // After the loop page[5] is 5, so isMenWomen 5, 2 and 4 are sent together; only the men's
        // event comes back.
        assertEquals(List.of(code + "男"), mine(EVENT + "pageData", "allName", addAll(page, "group", group, "isMenWomen", 2, "isMenWomen", 4)));
        // Without an isMenWomen value both events are listed.
        assertEquals(2, mine(EVENT + "pageData", "allName", "pageNumber", 1, "pageSize", 9, "group", group).size());
    }

    @Test
    public void eventEditAssignDatesCodeCheckDelete() {
        admin.call(EVENT + "doAdd", "allName", "甲", "projectCode", code);
        admin.call(EVENT + "doAdd", "allName", "乙", "projectCode", code + "2");
        // The code lookup returns the whole event, so its id is read from the data.
        String firstId = data(admin, EVENT + "getProjectCodeIsExist", "projectCode", code).getString("id");
        String secondId = data(admin, EVENT + "getProjectCodeIsExist", "projectCode", code + "2").getString("id");
        admin.call(EVENT + "doEdit", "id", firstId, "allName", "丙");
        // eventIds repeats to assign one age range to both events.
        admin.call(EVENT + "doAssignmentDate", "eventIds", firstId, "eventIds", secondId, "startAgeDate", "1970-01-01", "endAgeDate", "2000-12-31");
        admin.call(EVENT + "doDelete", "id", secondId);
        ActivityEvent event = dao.fetch(ActivityEvent.class, firstId);
        // %tF prints yyyy-MM-dd, so both dates are checked together with the new name.
        assertEquals("丙 1970-01-01 2000-12-31", String.format("%s %tF %tF", event.getAllName(), event.getStartAgeDate(), event.getEndAgeDate()));
        // After the delete, the lookup for the second code has no data.
        assertNull(admin.result(EVENT + "getProjectCodeIsExist", "projectCode", code + "2").get("data"));
    }

    @Test
    public void scopeFiltersNarrowUsers() {
        // With no filter, all three users come back in login-name order.
        assertEquals(List.of(first, second, third), scope());
        assertEquals(List.of(first, third), scope("unitId", unit));
        assertEquals(List.of(second), scope("personTypes", "合同"));
        assertEquals(List.of(first, third), scope("userStates", "在职"));
        assertEquals(List.of(first, third), scope("memberTypes", "工会会员"));
        assertEquals(List.of(second, third), scope("memberTypes", "福利会员"));
        assertEquals(List.of(third), scope("memberTypes", "基金会员"));
        assertEquals(List.of(second, third), scope("sexTypes", "女"));
        // The two age values form a range; the 1995 and 1960 birthdays fall outside it, leaving
        // only first.
        assertEquals(List.of(first), scope("age", 35, "age", 55));
        // With 0 as the second value all three are returned, second included.
        assertEquals(List.of(first, second, third), scope("age", 35, "age", 0));
        assertEquals(List.of(first), scope("teacherMeetingId", union));
        assertEquals(List.of(first), scope("roleIds", "H03"));
        assertEquals(List.of(second), scope("clubId", union));
        assertEquals(List.of(third), scope("userId", third));
        // A JSON condition on the member column typed int, equal to 1, matches first and third.
        assertEquals(List.of(first, third), scope("activityUserCnd", "[{'column':'member','value':'1','type':'int'}]"));
        // A non-numeric value for an int condition is answered with an error message instead of
        // rows.
        assertTrue(admin.result(SCOPE + "pageData", "activityUserCnd", "[{'column':'member','value':'一','type':'int'}]")
                .getString("msg").endsWith("请输入数字类型的值"));
    }

    @Test
    public void scopeSavesUsersIntoNewAndExistingGroup() {
        // The new group's id must be one above the current maximum.
        int max = dao.func("activity_user_scope", "max", "groupId");
        // The new group holds the two women: second and third.
        int groupId = newGroup(admin, "unionId", union, "sexTypes", "女");
        assertEquals(max + 1, groupId);
        // activityGroupId leaves out people already in that group, so only first is left.
        assertEquals(List.of(first), scope("activityGroupId", groupId));
        // Type 1 adds the filtered people to the existing group, and the same id comes back.
        Object[] join = {"setGroupType", 1, "setGroupId", groupId, "unionId", union, "activityGroupId", groupId};
        assertEquals(groupId, admin.result(SCOPE + "doSetActivityUser", join).get("data"));
        // Three rows now carry the group's id and name; first was added and the other two were not
        // duplicated.
        assertEquals(3, dao.count("activity_user_scope", Cnd.where("groupId", "=", groupId).and("groupName", "=", "组" + union)));
        // 反向选择: 只留分组里不是女性的人
        assertEquals(List.of(first), names(admin, SCOPE + "pageData", "activityGroupId", groupId, "reverseSelection", true, "sexTypes", "女"));
        // 1 when the given user is in the group, 0 when no user is passed.
        assertEquals(1, admin.result(SCOPE + "getScopeUser", "activityGroupId", groupId, "userId", first).get("data"));
        assertEquals(0, admin.result(SCOPE + "getScopeUser", "activityGroupId", groupId).get("data"));
    }

    @Test
    public void scopeSavesMoreThan500UsersIntoOneGroup() {
        // MariaDB's seq_1_to_501 sequence table yields 501 rows; each user gets id and login name
        // code + n and union `code`.
        dao.execute(Sqls.create("INSERT INTO sys_user (id, loginname, unionId) SELECT CONCAT(@u, seq), CONCAT(@u, seq), @u FROM seq_1_to_501")
                .setParam("u", code));
        // All 501 users land in one group, past the 500 mark.
        assertEquals(501, dao.count("activity_user_scope", Cnd.where("groupId", "=", newGroup(admin, "unionId", code))));
    }

    @Test
    public void scopeGroupsOfH04AreOnlyTheirOwn() {
        int leaderGroup = newGroup(leader, "userId", first), adminGroup = newGroup(admin, "userId", second);
        // The leader's group list holds only its own group, while the admin's list holds both.
        assertEquals(List.of("" + leaderGroup), values(leader.rows(SCOPE + "getActivityUserScopeGroup"), "groupId", ""));
        assertTrue(values(admin.rows(SCOPE + "getActivityUserScopeGroup"), "groupId", "").containsAll(List.of("" + leaderGroup, "" + adminGroup)));
    }

    @Test
    public void scopeRolesUnionRoleListAndColumns() {
        NutMap flags = data(leader, SCOPE + "getRolesAndUnion");
        assertEquals(List.of(true, false, leaderUnion), List.of(flags.get("is_H04"), flags.get("is_sysadmin"), flags.get("unionid")));
        assertEquals(role, leader.rows(SCOPE + "getRoleListByMenuId", "menuId", role).get(0).get("id"));
        // Column metadata rows use information_schema names, COLUMN_NAME and DATA_TYPE.
        assertTrue(admin.rows(SCOPE + "getUserTableColumnInfo").stream()
                .anyMatch(column -> "loginname".equals(column.get("COLUMN_NAME")) && "varchar".equals(column.get("DATA_TYPE"))));
    }

    @Test
    public void scopeImportNarrowsListUntilCleared() throws Exception {
        // union + "0" was never created, so it is the single failing row of the three.
        NutMap result = upload(SCOPE + "doImport", "", first, third, union + "0");
        assertEquals(List.of(3, 2, 1), List.of(result.get("totalCount"), result.get("successCount"), result.get("errorCount")));
        assertEquals("系统查不到此人", result.getList("errorList", NutMap.class).get(0).get("错误信息"));
        String key = result.getString("existsLoginNameRedisKey");
        // The key of matched login names is in Redis with a TTL above 170 seconds right after the
        // import.
        assertTrue(redis().ttl(key) > 170);
        // Passing the key limits the scope list to the imported people that exist.
        assertEquals(List.of(first, third), scope("existsLoginNameRedisKey", key));
        admin.call(SCOPE + "clearSearchCnd", "existsLoginNameRedisKey", key);
        assertFalse(redis().exists(key));
        // With the key cleared, a group saved with it gets nobody.
        assertEquals(0, dao.count("activity_user_scope", Cnd.where("groupId", "=", newGroup(admin, "unionId", union, "existsLoginNameRedisKey", key))));
    }

    @Test
    public void scopeExportUsesPropsColumns() throws Exception {
        // props maps field loginName to header 工号; column 1 holds that header and then first's
        // login name.
        assertEquals(List.of("工号", first), column(admin.send(SCOPE + "doExportUser", "props", "{'loginName':'工号'}", "userId", first).body(), 1));
    }

    @Test
    public void userPageDataFiltersAndCreator() {
        // The admin's group holds all three users; the leader's group holds only third.
        int groupId = newGroup(admin, "unionId", union), leaderGroup = newGroup(leader, "userId", third);
        String page = USER + "pageData";
        assertEquals(List.of(first, second, third), names(admin, page, "groupId", groupId));
        // Union, unit and person-type filters together keep only first and third.
        assertEquals(List.of(first, third), names(admin, page, "groupId", groupId, "unionId", union, "unitId", unit, "personType", "在编"));
        assertEquals(List.of(second), names(admin, page, "groupId", groupId, "userState", "退休"));
        assertEquals(List.of(first, third), names(admin, page, "groupId", groupId, "activityUnionId", union, "activityUnitId", unit));
        assertEquals(List.of(second), names(admin, page, "groupId", groupId, "searchName", "u.username", "searchKeyword", "人2"));
        // A search column or sort name the endpoint does not accept is refused with 参数错误 instead
        // of rows.
        assertEquals("参数错误", admin.result(page, "searchName", "u.username or 1", "searchKeyword", "x").get("msg"));
        assertEquals("参数错误", admin.result(page, "pageOrderName", "1;", "pageOrderBy", "x").get("msg"));
        // H04 只看到自己建的分组里的人
        assertEquals(List.of(third), names(leader, page, "groupId", leaderGroup));
        // The leader sees nobody in a group it did not create.
        assertEquals(List.of(), names(leader, page, "groupId", groupId));
    }

    @Test
    public void userDeleteByIdAndByFilters() {
        int groupId = newGroup(admin, "unionId", union);
        String page = USER + "pageData";
        // A leader delete on the admin's group removes nobody; the checks below still find all
        // three before the admin's deletes.
        leader.call(USER + "doDelete", "groupId", groupId, "unionId", union);
        // The id of first's row in the group, which is what the id-based delete takes.
        String firstRowId = admin.rows(page, "groupId", groupId, "searchName", "u.loginname", "searchKeyword", first).get(0).getString("id");
        admin.call(USER + "doDelete", "groupId", groupId, "id", firstRowId);
        assertEquals(List.of(second, third), names(admin, page, "groupId", groupId));
        // Deleting by unit removes third; second belongs to another unit and stays.
        admin.call(USER + "doDelete", "groupId", groupId, "unitId", unit);
        assertEquals(List.of(second), names(admin, page, "groupId", groupId));
    }

    @Test
    public void userExportOfGroupAndImportTemplate() throws Exception {
        int groupId = newGroup(admin, "unionId", union);
        // Set comparison: the header and the three members, in any order.
        assertEquals(Set.of("工号", first, second, third), Set.copyOf(column(admin.send(USER + "doExportUser", "groupId", groupId).body(), 1)));
        // A client without the admin session is redirected (302) instead of getting the file.
        assertEquals(302, plain().send(USER + "doExportUser", "groupId", groupId).statusCode());
        byte[] template = admin.send(USER + "downloadImport").body();
        assertEquals(List.of("工号", "姓名"), List.of(column(template, 0).get(0), column(template, 1).get(0)));
    }

    @Test
    public void userImportKeepsNamesOfGroup() throws Exception {
        // The group holds first and second, and the file lists first and third: third is the one
        // not in the group.
        int groupId = newGroup(admin, "userId", first, "userId", second);
        NutMap result = upload(USER + "doImport", groupId, first, third);
        assertEquals(List.of(2, 1, 1), List.of(result.get("totalCount"), result.get("successCount"), result.get("errorCount")));
        String key = result.getString("existsLoginNameRedisKey");
        // The key limits the group list to the imported person that belongs to it.
        assertEquals(List.of(first), names(admin, USER + "pageData", "groupId", groupId, "existsLoginNameRedisKey", key));
        // An unrelated key, used to show that clearing deletes only the named import key.
        redis().set(code, code);
        admin.call(USER + "clearSearchCnd", "existsLoginNameRedisKey", key);
        admin.call(USER + "clearSearchCnd", "existsLoginNameRedisKey", code);
        // The import key is gone; the unrelated key survives.
        assertEquals(List.of(false, true), List.of(redis().exists(key), redis().exists(code)));
    }
}
