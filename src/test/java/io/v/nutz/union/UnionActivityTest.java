/*
 * Integration tests that drive the activity endpoints over HTTP and then check the results through
 * the shared dao. Requests are sent as three clients: a union user, a club user and admin.
 * makeData seeds the unions, the club, a type setting, a dictionary entry and the users once for
 * the whole class. Each test then creates its own registrations, plans or summaries through helper
 * methods, using names that carry TAG. The tests cover registration and audit, code generation,
 * member lookup, Word and workbook exports, plans, yearly summaries and uploaded summary files.
 */
package io.v.nutz.union;

import static org.junit.Assert.*;

import io.v.nutz.AppTest;
import io.v.nutz.activity.models.ActivityPlan;
import io.v.nutz.activity.models.ActivityTissue;
import io.v.nutz.activity.models.ActivityYearSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

public class UnionActivityTest extends AppTest {

    /**
     * TAG goes into every seeded name and code, so the name, type and summary filters below match
     * the rows made here. UNION and OTHER_UNION are the ids of two separate unions, and CLUB is
     * the club joined by the club user.
     */
    static final String TAG = R.UU16(), UNION = R.UU32(), OTHER_UNION = R.UU32(), CLUB = R.UU32();

    /**
     * Holds the current year as a four-digit string. It is compared as a prefix of generated
     * activity codes and of summary creation times.
     */
    static final String YEAR = "" + Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Holds the user ids returned by user(). They are later used as userId in summaries, in
     * activity_user_scope and in sys_user_role.
     */
    static String unionUserId, clubUserId;

    static Client unionUser, clubUser, admin;

    /**
     * Seeds one row per table and four users in a fixed order. The club user only becomes a CLUB
     * member through the sys_club_user row, which is inserted after user() returns its id. The two
     * clients are then built from the same login names.
     */
    @BeforeClass
    public static void makeData() {
        dao.insert("sys_union", Chain.make("id", UNION).add("unionname", "工会" + TAG));
        dao.insert("sys_union", Chain.make("id", OTHER_UNION).add("unionname", "他会" + TAG));
        dao.insert("sys_club", Chain.make("id", CLUB).add("name", "社团" + TAG));
        // The type code is TAG, so projectTypeCode TAG in addTissue resolves to projectTypeName
        // "类型"+TAG in the audit list.
        dao.insert("activity_basic_settings", Chain.make("id", R.UU32()).add("code", TAG).add("name", "类型" + TAG));
        // The dictionary id is TAG. Summaries filed with summaryType TAG therefore come back with
        // typename "总结"+TAG.
        dao.insert("sys_dict", Chain.make("id", TAG).add("name", "总结" + TAG));
        String pages = role("activityYear.union.summary", "activityYear.club.summary", "activityYear.union.plan", "activityYear.club.plan");
        // u1 belongs to UNION and gets the page role. u2 also belongs to UNION but gets no role,
        // and x1 has no union. This gives two UNION members and four TAG users in total.
        unionUserId = user(TAG + "u1", UNION, null, "5d342e614e9a48288d50154bcdcc75d3", pages);
        user(TAG + "u2", UNION, null);
        // c1 gets the same pages as u1 but belongs to OTHER_UNION, not UNION.
        clubUserId = user(TAG + "c1", OTHER_UNION, null, "c17d7a777dd24d36b4b268037b959faf", pages);
        user(TAG + "x1", null, null);
        dao.insert("sys_club_user", Chain.make("userid", clubUserId).add("clubid", CLUB));
        unionUser = new Client(TAG + "u1", "pw");
        clubUser = new Client(TAG + "c1", "pw");
        admin = admin();
    }

    /** 登记一个活动(两名人员、一件物品), 返回其 id */
    static String addTissue(Client client, int type, String name, String code) {
        // The two people point at u1 and u2 by login name, which the search and export tests later
        // match on.
        NutMap person = NutMap.NEW().setv("userName", "张" + name).setv("loginName", TAG + "u1");
        NutMap tissue = NutMap.NEW().setv("name", name).setv("type", type).setv("activityCode", code)
                .setv("projectTypeCode", TAG).setv("startTime", "2031-05-01 09:00:00")
                .setv("tissuePersonList", List.of(person, NutMap.NEW().setv("userName", "李" + name).setv("loginName", TAG + "u2")))
                .setv("goods", List.of(NutMap.NEW().setv("name", "球").setv("num", 3)));
        // A code of 0 is taken as success. The row is then read back by name, so each name passed
        // in must be unique to a single call.
        assertEquals(0, client.result("/platform/activity/info/mange/doAdd", "tissue", Json.toJson(tissue)).getInt("code"));
        return dao.fetch(ActivityTissue.class, Cnd.where("name", "=", name)).getId();
    }

    /**
     * Sorting makes list comparisons independent of the order in which the server returns rows.
     */
    static List<String> names(List<NutMap> rows, String key) {
        return rows.stream().map(row -> row.getString(key)).sorted().collect(Collectors.toList());
    }

    @Test
    public void auditListsPendingThenReviewed() {
        // Both registrations come from the union user with type 40002, so they are pending rows
        // under UNION.
        String pass = addTissue(unionUser, 40002, TAG + "审1", null), fail = addTissue(unionUser, 40002, TAG + "审2", null);
        String path = "/platform/activity/audit/pageData";
        List<NutMap> pending = admin.rows(path, "state", false, "year", 2031, "unionId", UNION, "type", 40002, "name", TAG + "审",
                "pageOrderName", "tissue.name", "pageOrderBy", "descending");
        // This list is not sorted, so it checks the server honours descending order on
        // tissue.name: 审2 comes before 审1.
        assertEquals(List.of(TAG + "审2", TAG + "审1"), pending.stream().map(row -> row.getString("name")).collect(Collectors.toList()));
        assertEquals("类型" + TAG, pending.get(0).getString("projectTypeName"));
        admin.call("/platform/activity/audit/doReview", "id", pass, "flag", true, "auditOpinion", "同意");
        admin.call("/platform/activity/audit/doReview", "id", fail, "flag", false, "auditOpinion", "不同意");
        ActivityTissue passed = dao.fetch(ActivityTissue.class, pass);
        // An approved review leaves state 3 and a rejected one leaves state 2. The approved row's
        // auditId points to an audit row recorded for admin.
        assertEquals(3, (int) passed.getState());
        assertEquals(2, (int) dao.fetch(ActivityTissue.class, fail).getState());
        assertEquals("admin", dao.fetch("audit", Cnd.where("id", "=", passed.getAuditId())).getString("loginname"));
        // 非列名的排序被忽略
        List<NutMap> audited = admin.rows(path, "state", true, "unionId", UNION, "name", TAG + "审", "pageOrderName", "name;x", "pageOrderBy", "asc");
        // Because names() sorts, this only checks that the bad order field does not break the
        // query.
        assertEquals(List.of(TAG + "审1", TAG + "审2"), names(audited, "name"));
        // After both reviews, no pending rows remain for these names.
        assertTrue(admin.rows(path, "state", false, "unionId", UNION, "name", TAG + "审").isEmpty());
    }

    @Test
    public void auditPlanAndSummaryActionsNeedTheirPagesPermission() {
        // plain() is expected to lack the pages role. Each of the five actions must therefore
        // answer with a 302 redirect instead of running.
        Client plain = plain();
        assertEquals(List.of(302, 302, 302, 302, 302), List.of("audit/doReview", "plan/doEdit", "plan/doDelete", "yearSummary/pageData", "yearSummary/doDelete")
                .stream().map(path -> plain.send("/platform/activity/" + path).statusCode()).toList());
    }

    @Test
    public void generateActivityCodeCountsThisYearsCodes() {
        String path = "/platform/activity/apply/generateActivityCode";
        String first = unionUser.result(path, "activity_type", 40002).getString("data");
        // The code is YEAR, then the letters for type 40002, then three digits.
        assertTrue(first.matches(YEAR + "JC\\d{3}"));
        addTissue(unionUser, 40002, TAG + "码", first);
        // The counter starts at index 6, after the four-digit year and two letters. For example,
        // YEAR+"JC007" gives 7, and after one more stored code the next call must give 8.
        assertEquals(Integer.parseInt(first.substring(6)) + 1, Integer.parseInt(unionUser.result(path, "activity_type", 40002).getString("data").substring(6)));
        assertTrue(clubUser.result(path, "activity_type", 40003).getString("data").startsWith(YEAR + "XH"));
    }

    @Test
    public void getUnionDataCountsMembersOrGroup() {
        String path = "/platform/activity/apply/getUnionData";
        NutMap all = admin.rows(path).stream().filter(row -> UNION.equals(row.getString("id"))).findFirst().get();
        // UNION has two members, u1 and u2, and the test asserts limitNum 1 for it.
        assertEquals(2, all.getInt("unionNum"));
        assertEquals(1, all.getInt("limitNum"));
        int group = 100000 + R.random(0, 1000000000);
        // Only u1 is placed in this group, so the union's count drops from 2 to 1 when the group
        // is passed.
        dao.insert("activity_user_scope", Chain.make("id", R.UU32()).add("userId", unionUserId).add("groupId", group));
        NutMap grouped = unionUser.rows(path, "activityScopeGroupId", group).stream().filter(row -> UNION.equals(row.getString("id"))).findFirst().get();
        assertEquals(1, grouped.getInt("unionNum"));
    }

    @Test
    public void findUserNarrowsToOwnUnionOrClub() {
        String path = "/platform/activity/info/mange/findUser";
        // The union user only sees its own union's TAG users, and the club user only sees CLUB
        // members.
        assertEquals(List.of(TAG + "u1", TAG + "u2"), names(unionUser.rows(path, "serachWord", TAG, "activity_type", 40002), "loginName"));
        assertEquals(List.of(TAG + "c1"), names(clubUser.rows(path, "serachWord", TAG, "activity_type", 40003), "loginName"));
        // Admin sees all four TAG users, including x1, who has no union.
        assertEquals(4, admin.rows(path, "serachWord", TAG, "activity_type", 40002).size());
        String many = R.UU16();
        // Inserts 31 users whose id and login name both begin with the new prefix, one for each
        // value of seq_1_to_31. The assertion after it expects 30 rows back for that prefix.
        dao.execute(Sqls.create("INSERT INTO sys_user (id, loginname) SELECT CONCAT(@u, seq), CONCAT(@u, seq) FROM seq_1_to_31").setParam("u", many));
        assertEquals(30, admin.rows(path, "serachWord", many, "activity_type", 40002).size());
    }

    @Test
    public void doAddSetsStateAndOwnerByType() {
        ActivityTissue union = dao.fetch(ActivityTissue.class, addTissue(unionUser, 40002, TAG + "加1", null));
        ActivityTissue club = dao.fetch(ActivityTissue.class, addTissue(clubUser, 40003, TAG + "加2", null));
        ActivityTissue school = dao.fetch(ActivityTissue.class, addTissue(admin, 40001, TAG + "加3", "C" + TAG));
        // Types 40002 and 40003 start at state 1, while type 40001 from admin starts at state 3
        // and gets an applyTime.
        assertEquals(List.of(1, 1, 3), List.of(union.getState(), club.getState(), school.getState()));
        // The owner comes from the caller: the union user's union, or the club user's club.
        assertEquals(UNION, union.getUnionId());
        assertEquals(CLUB, club.getClubId());
        assertNotNull(school.getApplyTime());
        assertEquals(2, dao.count("activity_tissue_person", Cnd.where("tissueId", "=", school.getId())));
        // The goods row copies the activity code of its registration.
        assertEquals("C" + TAG, dao.fetch("activity_tissue_goods", Cnd.where("reid", "=", school.getId())).getString("activityCode"));
        // 物品出错则整笔回滚
        NutMap bad = NutMap.NEW().setv("name", TAG + "滚").setv("type", 40001).setv("goods", List.of(NutMap.NEW().setv("name", TAG.repeat(9))));
        admin.send("/platform/activity/info/mange/doAdd", "tissue", Json.toJson(bad));
        assertNull(dao.fetch(ActivityTissue.class, Cnd.where("name", "=", TAG + "滚")));
    }

    @Test
    public void managePageDataFiltersYearUnionTypeName() {
        addTissue(unionUser, 40002, TAG + "页1", null);
        addTissue(unionUser, 40002, TAG + "页2", null);
        List<NutMap> rows = unionUser.rows("/platform/activity/info/mange/pageData", "year", 2031, "name", TAG + "页", "unionId", UNION, "type", 40002);
        assertEquals(List.of(TAG + "页1", TAG + "页2"), names(rows, "name"));
        // Rows join the union table, so the union's name comes back as unionname.
        assertEquals("工会" + TAG, rows.get(0).getString("unionname"));
    }

    @Test
    public void findOneAndDoEditReplacePersonsAndGoods() {
        String id = addTissue(clubUser, 40003, TAG + "改", "E" + TAG), path = "/platform/activity/info/mange/";
        // The edit sends one person and two goods. The checks below expect these to replace the
        // original two people and one item.
        NutMap edit = NutMap.NEW().setv("id", id).setv("address", "操场").setv("tissuePersonList", List.of(NutMap.NEW().setv("userName", "王五")))
                .setv("goods", List.of(NutMap.NEW().setv("name", "拍"), NutMap.NEW().setv("name", "网")));
        clubUser.call(path + "doEdit", "tissue", Json.toJson(edit));
        NutMap one = clubUser.result(path + "findOne", "id", id).getAs("data", NutMap.class);
        assertEquals("操场", one.getString("address"));
        assertEquals(List.of("王五"), names(one.getList("tissuePersonList", NutMap.class), "userName"));
        assertEquals(List.of("拍", "网"), names(one.getList("goods", NutMap.class), "name"));
        // New goods take the registration's existing activity code, even though the edit does not
        // send one.
        assertEquals(List.of("E" + TAG, "E" + TAG), names(one.getList("goods", NutMap.class), "activityCode"));
    }

    @Test
    public void doDeleteRemovesTissueWithPersonsAndGoods() {
        String id = addTissue(unionUser, 40002, TAG + "删", null);
        unionUser.call("/platform/activity/info/mange/doDelete", "id", id);
        assertNull(dao.fetch(ActivityTissue.class, id));
        // The sum is zero only if both the people rows and the goods rows were removed with the
        // registration.
        assertEquals(0, dao.count("activity_tissue_person", Cnd.where("tissueId", "=", id)) + dao.count("activity_tissue_goods", Cnd.where("reid", "=", id)));
    }

    @Test
    public void searchTissueUserMatchesNameOrLoginName() {
        String id = addTissue(unionUser, 40002, TAG + "搜", null), path = "/platform/activity/info/mange/searchTissueUser";
        // "张" only matches the first person's user name, while u2 only matches the second person's
        // login name.
        assertEquals(List.of("张" + TAG + "搜"), names(unionUser.rows(path, "id", id, "search", "张"), "userName"));
        assertEquals(List.of("李" + TAG + "搜"), names(unionUser.rows(path, "id", id, "search", TAG + "u2"), "userName"));
        // Without a search term, both registered people are listed.
        assertEquals(2, unionUser.rows(path, "id", id).size());
    }

    @Test
    public void exportWritesWordRegistrationForm() throws Exception {
        String id = addTissue(unionUser, 40002, TAG + "表", null);
        byte[] body = unionUser.send("/platform/activity/info/mange/export", "id", id).body();
        // The body is parsed as a .docx document and checked through its extracted text.
        String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(body))).getText();
        assertTrue(text.contains(TAG + "表活动登记表"));
        assertTrue(text.contains("工会" + TAG));
        assertTrue(text.contains("张" + TAG + "表"));
    }

    @Test
    public void doExportUserWritesWorkbook() throws Exception {
        String id = addTissue(unionUser, 40002, TAG + "簿", null);
        byte[] body = unionUser.send("/platform/activity/info/mange/doExportUser", "id", id).body();
        var sheet = WorkbookFactory.create(new ByteArrayInputStream(body)).getSheetAt(0);
        // Row 0 is skipped, and rows 1 and 2 hold the two people. A Set is used, so their order
        // does not matter.
        assertEquals(Set.of("张" + TAG + "簿", "李" + TAG + "簿"), Set.of(sheet.getRow(1).getCell(0).getStringCellValue(), sheet.getRow(2).getCell(0).getStringCellValue()));
    }

    static ActivityPlan plan(String name) {
        // Returns null when no plan has that name, which the delete test relies on.
        return dao.fetch(ActivityPlan.class, Cnd.where("name", "=", name));
    }

    /**
     * Creates four plans: 1 and 2 by the union user (2 dated a year earlier than the rest), 3 by
     * the club user, and 4 by admin. Only plan 1 carries a money value.
     */
    static void addPlans(String name) {
        String path = "/platform/activity/plan/doAdd";
        unionUser.call(path, "name", name + "1", "time", "2031-03", "type", "40002", "money", 12.5);
        unionUser.call(path, "name", name + "2", "time", "2030-03", "type", "40002");
        clubUser.call(path, "name", name + "3", "time", "2031-04", "type", "40003");
        admin.call(path, "name", name + "4", "time", "2031-05", "type", "40001");
    }

    @Test
    public void planDoAddSetsTypeAndOwner() {
        addPlans(TAG + "计");
        ActivityPlan union = plan(TAG + "计1"), club = plan(TAG + "计3"), school = plan(TAG + "计4");
        // The tissueId of a plan is set to the creator's union or club. An admin plan of type
        // 40001 is left without one.
        assertEquals(List.of("40002", UNION, 12.5, "40003", CLUB, "40001"),
                List.of(union.getType(), union.getTissueId(), union.getMoney(), club.getType(), club.getTissueId(), school.getType()));
        assertNull(school.getTissueId());
    }

    @Test
    public void planPageDataFiltersTypeYearOwner() {
        addPlans(TAG + "列");
        String path = "/platform/activity/plan/pageData";
        // The year filter keeps plan 1 and drops plan 2, and dropping the year filter brings plan
        // 2 back.
        assertEquals(List.of(TAG + "列1"), names(unionUser.rows(path, "type", 40002, "tissueId", UNION, "year", 2031, "name", TAG + "列"), "name"));
        assertEquals(List.of(TAG + "列1", TAG + "列2"), names(unionUser.rows(path, "type", 40002, "tissueId", UNION, "name", TAG + "列"), "name"));
        assertEquals(List.of(TAG + "列3"), names(clubUser.rows(path, "type", 40003, "tissueId", CLUB, "name", TAG + "列"), "name"));
    }

    @Test
    public void planDoEditThenFindOne() {
        addPlans(TAG + "编");
        String id = plan(TAG + "编1").getId();
        unionUser.call("/platform/activity/plan/doEdit", "id", id, "content", "新内容");
        NutMap one = unionUser.result("/platform/activity/plan/findOne", "id", id).getAs("data", NutMap.class);
        assertEquals(List.of("新内容", TAG + "编1", "40002"), List.of(one.getString("content"), one.getString("name"), one.getString("type")));
    }

    @Test
    public void planDoDelete() {
        addPlans(TAG + "去");
        // The club user cannot delete a union plan. The message is returned and the plan is kept.
        assertEquals("只能删除本工会(俱乐部)的计划", clubUser.result("/platform/activity/plan/doDelete", "id", plan(TAG + "去1").getId()).getString("msg"));
        clubUser.call("/platform/activity/plan/doDelete", "id", plan(TAG + "去3").getId());
        assertNull(plan(TAG + "去3"));
        assertNotNull(plan(TAG + "去1"));
    }

    static ActivityYearSummary summary(String tissueId) {
        // The summaryType is TAG, so this lookup only finds summaries filed by these tests.
        return dao.fetch(ActivityYearSummary.class, Cnd.where("tissueId", "=", tissueId).and("summaryType", "=", TAG));
    }

    static NutMap addSummary(Client client, String userId, String tissueId, String from, String files) {
        // A call without an id inserts a summary. The files value is passed through as a JSON
        // string.
        return client.result("/platform/activity/yearSummary/doHandle", "userId", userId, "tissueId", tissueId, "summaryFrom", from, "summaryType", TAG, "files", files);
    }

    @Test
    public void summaryDoHandleInsertsThenUpdates() {
        String tissueId = R.UU32();
        assertEquals("上传成功！", addSummary(unionUser, unionUserId, tissueId, "2", "[{\"id\":\"f1\"}]").getString("msg"));
        ActivityYearSummary added = summary(tissueId);
        assertTrue(added.getCtime().startsWith(YEAR));
        assertEquals("f1", added.getFiles().get(0).getString("id"));
        // Passing an id updates the row. This call only changes summaryFrom, and the next
        // assertion checks that tissueId and ctime are kept.
        unionUser.call("/platform/activity/yearSummary/doHandle", "id", added.getId(), "summaryFrom", "3");
        ActivityYearSummary edited = dao.fetch(ActivityYearSummary.class, added.getId());
        assertEquals(List.of("3", tissueId, added.getCtime()), List.of(edited.getSummaryFrom(), edited.getTissueId(), edited.getCtime()));
        // The club user is refused when deleting a union summary.
        assertEquals("只能删除本组织的总结", clubUser.result("/platform/activity/yearSummary/doDelete", "id", added.getId()).getString("msg"));
        // 超出列宽则回报失败
        assertEquals("上传失败！", addSummary(unionUser, unionUserId, tissueId.repeat(5), "2", "[]").getString("msg"));
    }

    @Test
    public void summaryPageDataNarrowsToOwnUnionOrClub() {
        addSummary(unionUser, unionUserId, UNION, "2", "[]");
        addSummary(admin, "admin", OTHER_UNION, "2", "[]");
        addSummary(clubUser, clubUserId, CLUB, "3", "[]");
        String path = "/platform/activity/yearSummary/pageData";
        // Sources 2 and 3 separate union summaries from club summaries here. The union user gets
        // only its own union's row, joined to the union name, type name and user name.
        List<NutMap> own = unionUser.rows(path, "summaryFrom", "2", "summaryType", TAG, "year", YEAR, "pageNumber", 1, "pageSize", 10);
        assertEquals(List.of("工会" + TAG), names(own, "name"));
        assertEquals(List.of("总结" + TAG, TAG + "u1"), List.of(own.get(0).getString("typename"), own.get(0).getString("username")));
        // The union user asking for another union's summaries gets none, while admin in the check
        // below does get them.
        assertTrue(unionUser.rows(path, "summaryFrom", "2", "tissueId", OTHER_UNION, "pageNumber", 1, "pageSize", 10).isEmpty());
        // Without a summaryFrom, the union user's query returns nothing.
        assertTrue(unionUser.rows(path, "summaryType", TAG, "pageNumber", 1, "pageSize", 10).isEmpty());
        assertEquals(List.of("他会" + TAG), names(admin.rows(path, "summaryFrom", "2", "tissueId", OTHER_UNION, "pageNumber", 1, "pageSize", 10), "name"));
        assertEquals(List.of("社团" + TAG), names(clubUser.rows(path, "summaryFrom", "3", "summaryType", TAG, "pageNumber", 1, "pageSize", 10), "name"));
    }

    @Test
    public void summaryFindOneJoinsUser() {
        String tissueId = R.UU32();
        addSummary(clubUser, clubUserId, tissueId, "3", "[]");
        NutMap one = clubUser.result("/platform/activity/yearSummary/findOne", "id", summary(tissueId).getId()).getAs("data", NutMap.class);
        // The result joins sys_user, so the uploader's login name comes back next to the tissueId.
        assertEquals(List.of(TAG + "c1", tissueId), List.of(one.getString("loginname"), one.getString("tissueId")));
    }

    @Test
    public void summaryFilesUploadedToFtpAreDeletedWithIt() throws Exception {
        List<NutMap> files = new ArrayList<>();
        for (String name : List.of("a", "b")) {
            File file = Files.writeString(Files.createTempFile(TAG, ".txt"), name).toFile();
            file.deleteOnExit();
            // Uploads use the union user's session cookie and a 10000 ms timeout. The JSON answer
            // carries the file's id, name and filepath.
            Response answer = Http.upload(BASE + "/platform/file/upload", Map.of("file", file), Header.create().set("Cookie", unionUser.cookie()), 10000);
            files.add(Json.fromJson(NutMap.class, answer.getContent()));
            // The file must be stored under the FTP root at the returned filepath, holding exactly
            // the content written.
            assertEquals(name, Files.readString(Path.of("/srv/ftproot" + files.get(files.size() - 1).getString("filepath"))));
        }
        String tissueId = R.UU32(), empty = R.UU32();
        addSummary(unionUser, unionUserId, tissueId, "2", Json.toJson(files));
        addSummary(unionUser, unionUserId, empty, "2", "[]");
        NutMap one = unionUser.result("/platform/activity/yearSummary/findOne", "id", summary(tissueId).getId()).getAs("data", NutMap.class);
        // The stored files JSON keeps the same file names that were uploaded.
        assertEquals(names(files, "name"), names(Json.fromJsonAsList(NutMap.class, one.getString("files")), "name"));
        unionUser.call("/platform/activity/yearSummary/doDelete", "id", summary(tissueId).getId());
        // Deleting a summary with an empty file list must still succeed with code 0.
        assertEquals(0, unionUser.result("/platform/activity/yearSummary/doDelete", "id", summary(empty).getId()).getInt("code"));
        for (NutMap file : files) {
            // Deleting the summary also removes each stored file and its sys_file row.
            assertFalse(Files.exists(Path.of("/srv/ftproot" + file.getString("filepath"))));
            assertNull(dao.fetch("sys_file", Cnd.where("id", "=", file.getString("id"))));
        }
        assertNull(summary(tissueId));
        assertNull(summary(empty));
    }

    @Test
    public void getMyClubListsClubManagerStids() {
        // Sets stid to CLUB on the club user's role rows. getMyClub then returns exactly that
        // club, and it returns an empty list for the union user.
        dao.update("sys_user_role", Chain.make("stid", CLUB), Cnd.where("userId", "=", clubUserId));
        assertEquals(List.of(CLUB), clubUser.call("/platform/activity/yearSummary/getMyClub"));
        assertEquals(List.of(), unionUser.call("/platform/activity/yearSummary/getMyClub"));
    }
}
