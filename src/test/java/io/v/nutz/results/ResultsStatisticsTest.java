/*
 * Integration tests for results entry, medal lists, points statistics and their Excel and Word
 * exports. All of them run against one fixed dataset built in @BeforeClass: two unions, two
 * activities in a random far-future year, four events and three users, with results posted through
 * the results endpoint itself. Every name carries the random CODE, so the helpers can pick this
 * run's rows out of responses that also hold other data. unionRow, sheetRow and wordText each call
 * one endpoint and reduce its answer to this run's row or text. Expected totals are sums of the
 * per-event points listed in the class comment.
 */
package io.v.nutz.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.v.nutz.AppTest;
import io.v.nutz.activity.models.ActivitySchoolApply;
import io.v.nutz.sys.models.Sys_user;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.util.ByteSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/**
 * 成绩录入、奖牌榜与积分统计. 数据: 本测试独有的年份与两个工会;
 * 活动一: 男子项目 一会9分(第1) 二会7分(第2); 女子项目 二会9分(第1); 群体(团体)项目 二会18分(第1, 8人) 一会10分(第2, 6人);
 * 活动二: 男子项目 一会5分(第1)
 */
public class ResultsStatisticsTest extends AppTest {

    /**
     * Base paths; the action name is appended per call.
     */
    static final String RESULTS = "/platform/activity/results/input/", PRIZE = "/platform/activity/prize/list/",
            SCORE = "/platform/activity/score/statistics/", EXPORT = "/platform/activity/statistics/export/";

    /**
     * A random year well past current ones, so year-based statistics only see this class's two
     * activities.
     */
    static final int YEAR = 2100 + R.random(0, 800);

    /**
     * Event names end in (单项) or (团体); MAN1/MAN2 are login names, also used as display names.
     */
    static final String CODE = R.UU16(), UNION1 = "一会" + CODE, UNION2 = "二会" + CODE, ACTIVITY1 = "春季" + CODE,
            ACTIVITY2 = "秋季" + CODE, MEN = "男子百米" + CODE + "(单项)", WOMEN = "女子百米" + CODE + "(单项)",
            GROUP = "拔河" + CODE + "(团体)", MAN1 = "m1" + CODE, MAN2 = "m2" + CODE;

    /**
     * Ids set once by enterResults and read by every test.
     */
    static String union1, union2, activity1, activity2, men, women, group, men2, man1;

    static Client admin;

    @BeforeClass
    public static void enterResults() {
        admin = admin();
        union1 = row("sys_union", "unionname", UNION1, "unioncode", CODE + "1");
        union2 = row("sys_union", "unionname", UNION2, "unioncode", CODE + "2");
        // Category settings; the 甲组 name is what pageData's groupName filter matches for the
        // individual events.
        String individual = row("activity_basic_settings", "name", "甲组"), team = row("activity_basic_settings", "name", "团体");
        // Both apply windows lie in YEAR, which is how getActivitys and the yearly totals find
        // them.
        activity1 = row("activity_school", "name", ACTIVITY1, "applyStartTime", YEAR + "-03-01", "applyEndTime", YEAR + "-04-01");
        activity2 = row("activity_school", "name", ACTIVITY2, "applyStartTime", YEAR + "-09-01", "applyEndTime", YEAR + "-09-09");
        // isMenWomen is 1 for men, 2 for women and null for the team event; the team event alone
        // has projectType 2 and isInterest true.
        men = event(activity1, MEN, 1, "1", false, individual);
        women = event(activity1, WOMEN, 2, "1", false, individual);
        group = event(activity1, GROUP, null, "2", true, team);
        men2 = event(activity2, "男子跳高" + CODE + "(单项)", 1, "1", false, individual);
        man1 = user(MAN1, union1, null);
        String man2 = user(MAN2, union2, null), woman = user("w" + CODE, union2, null);
        // The only female user; her result is the women's event entry.
        dao.update("sys_user", Chain.make("sex", "女"), Cnd.where("id", "=", woman));
        enter(activity1, men, result(man1, union1, 9, 1, 0), result(man2, union2, 7, 2, 0));
        enter(activity1, women, result(woman, union2, 9, 1, 0));
        enter(activity1, group, result(null, union2, 18, 1, 8), result(null, union1, 10, 2, 6));
        enter(activity2, men2, result(man1, union1, 5, 1, 0));
        // Signs both men up for the men's event; the user lists, union lists and sign-up counts
        // below read these rows.
        admin.call(RESULTS + "doAddUser", "activityId", activity1, "eventId", men, "loginname", MAN1, "username", MAN1,
                "unionId", union1, "activityUnionName", UNION1, "awardsMode", 1);
        admin.call(RESULTS + "doAddUser", "activityId", activity1, "eventId", men, "loginname", MAN2, "username", MAN2,
                "unionId", union2, "activityUnionName", UNION2, "awardsMode", 1);
    }

    /**
     * kv alternates column name and value; an odd length throws ArrayIndexOutOfBoundsException.
     * The id is a fresh 32-character random string.
     */
    static String row(String table, Object... kv) {
        String id = R.UU32();
        Chain chain = Chain.make("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            chain.add((String) kv[i], kv[i + 1]);
        }
        dao.insert(table, chain);
        return id;
    }

    /**
     * Inserts the event, links it to the activity, and takes projectCode from the first two
     * characters: "男子" for both men's events.
     */
    static String event(String activityId, String allName, Integer isMenWomen, String projectType, boolean isInterest, String category) {
        String id = row("activity_event", "allName", allName, "isMenWomen", isMenWomen, "projectType", projectType,
                "isInterest", isInterest, "competitionCategory", category, "projectCode", allName.substring(0, 2));
        row("activity_school_event", "activityId", activityId, "eventId", id);
        return id;
    }

    /** 无 userId 的为团体成绩(isTeamPersonal 2) */
    static NutMap result(String userId, String unionId, double integral, int ranking, int numberOfPeople) {
        return NutMap.NEW().setv("userId", userId).setv("unionId", unionId).setv("integral", integral)
                .setv("ranking", ranking).setv("numberOfPeople", numberOfPeople).setv("isTeamPersonal", userId == null ? 2 : 1);
    }

    /**
     * Each result map is changed in place to carry the activity and event, then all of them go out
     * as one JSON array in a single call per event.
     */
    static void enter(String activityId, String eventId, NutMap... results) {
        for (NutMap result : results) {
            result.setv("activityId", activityId).setv("eventId", eventId);
        }
        admin.call(RESULTS + "doAdd", "activityResults", Json.toJson(results), "activityId", activityId, "eventId", eventId);
    }

    /** 应答 data 中 key 列表里本工会的行 */
    static NutMap unionRow(String union, String key, String path, Object... kv) {
        // Takes the list under `key` in the data map and round-trips it through JSON to get
        // NutMaps; returns the first row of that union, or null.
        Object rows = ((Map<?, ?>) admin.result(path, kv).get("data")).get(key);
        return Json.fromJsonAsList(NutMap.class, Json.toJson(rows)).stream().filter(row -> union.equals(row.get("unionname"))).findFirst().orElse(null);
    }

    /** 下载的工作簿首表中含 value 的行: 表头 -> 单元格文本 */
    static NutMap sheetRow(String value, String path, Object... kv) throws Exception {
        // Downloads the workbook and scans its first sheet from the header row down.
        Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(admin.send(path, kv).body())).getSheetAt(0);
        DataFormatter formatter = new DataFormatter();
        for (Row row : sheet) {
            NutMap cells = new NutMap();
            // Each cell is keyed by the header text in the same column, so values are looked up by
            // header name.
            row.forEach(cell -> cells.put(formatter.formatCellValue(sheet.getRow(0).getCell(cell.getColumnIndex())), formatter.formatCellValue(cell)));
            // The header row maps each header to itself, so it matches when `value` is a header
            // text; the first matching row wins, and null means no match.
            if (cells.containsValue(value)) {
                return cells;
            }
        }
        return null;
    }

    static String wordText(String path, Object... kv) throws Exception {
        // All document text; table cells come out tab-separated and rows newline-separated, as the
        // Word assertions expect.
        return new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(admin.send(path, kv).body()))).getText();
    }

    static Set<String> values(List<NutMap> rows, String key) {
        // A set: duplicates and order are dropped.
        return rows.stream().map(row -> row.getString(key)).collect(Collectors.toSet());
    }

    @Test
    public void pageDataListsEventsWithResultCounts() {
        // isMenWomen 2 and 3 together, with the 甲组 category, give the two individual events; rs is
        // the number of results: 2 for men, 1 for women.
        List<NutMap> rows = admin.rows(RESULTS + "pageData", "activityId", activity1, "groupName", "甲组", "isMenWomen", "2",
                "isMenWomen", "3", "pageNumber", 1, "pageSize", 10);
        assertEquals(Set.of(MEN + 2, WOMEN + 1), rows.stream().map(row -> row.getString("allName") + row.getInt("rs")).collect(Collectors.toSet()));
        // Value 5 alone gives the team event with its two results.
        rows = admin.rows(RESULTS + "pageData", "activityId", activity1, "isMenWomen", "5", "pageNumber", 1, "pageSize", 10);
        assertEquals(Set.of(GROUP + 2), rows.stream().map(row -> row.getString("allName") + row.getInt("rs")).collect(Collectors.toSet()));
        rows = admin.rows(RESULTS + "pageData", "activityId", activity1, "eventId", women, "isMenWomen", "4", "pageNumber", 1, "pageSize", 10);
        assertEquals(Set.of(WOMEN), values(rows, "allName"));
        // Values 2, 4 and 5 together give only the men's event.
        rows = admin.rows(RESULTS + "pageData", "activityId", activity1, "isMenWomen", "2", "isMenWomen", "4", "isMenWomen", "5", "pageNumber", 1, "pageSize", 10);
        assertEquals(Set.of(MEN), values(rows, "allName"));
        // Without filters, all three events of activity 1 are listed.
        assertEquals(3, admin.rows(RESULTS + "pageData", "activityId", activity1, "pageNumber", 1, "pageSize", 10).size());
    }

    @Test
    public void doAddReplacesTheResultsOfOneEvent() {
        String event = R.UU32(), union = R.UU32();
        // A random event and union keep these rows apart from the class dataset.
        enter(activity1, event, result(null, union, 3, 1, 2), result(null, union, 2, 2, 2));
        // A second doAdd for the same event replaces both earlier rows, leaving the single 4-point
        // result.
        enter(activity1, event, result(null, union, 4, 1, 2));
        List<NutMap> rows = admin.rows(RESULTS + "getUnionData", "activityId", activity1, "eventId", event);
        assertEquals(1, rows.size());
        assertEquals(4.0, rows.get(0).getDouble("integral"), 0);
    }

    @Test
    public void doAddUserChecksNameAndCreatesUnknownUsersInOneTransaction() {
        // MAN1 already exists under another name, so the mismatch is refused.
        NutMap answer = admin.result(RESULTS + "doAddUser", "activityId", activity1, "eventId", women, "loginname", MAN1, "username", "别人");
        assertEquals("工号已存在，请检查姓名和工号是否一致！", answer.getString("msg"));
        Client plain = plain();
        // Both actions redirect (302) a client without the admin session.
        assertEquals(List.of(302, 302), List.of(plain.send(RESULTS + "doAdd", "activityId", activity1, "eventId", men).statusCode(), plain.send(RESULTS + "doAddUser", "loginname", "p" + CODE).statusCode()));
        // A basic union and a unit linked to it; the new user's sign-up takes its union name from
        // here.
        String basicUnion = row("activity_basic_union", "unionname", "基层" + CODE), unit = row("activity_basic_unit", "unionid", basicUnion);
        admin.call(RESULTS + "doAddUser", "activityId", activity2, "eventId", men2, "loginname", "n" + CODE, "username", "新人",
                "sex", "女", "unitId", unit, "unionId", union2);
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", "n" + CODE));
        // The stored password is the default one hashed with SHA-256, the user's salt and 1024
        // iterations, in hex.
        assertEquals(new Sha256Hash("DEFAULT_PASSWORD_PLACEHOLDER", ByteSource.Util.bytes(user.getSalt()), 1024).toHex(), user.getPassword());
        ActivitySchoolApply apply = dao.fetch(ActivitySchoolApply.class, Cnd.where("userId", "=", user.getId()));
        // The sign-up row carries the basic union's name, the given sex and the activity.
        assertEquals("基层" + CODE + "女" + activity2, apply.getActivityUnionName() + apply.getSex() + apply.getActivityId());
        // 单位无所属工会时整体回滚
        admin.send(RESULTS + "doAddUser", "activityId", activity2, "eventId", men2, "loginname", "x" + CODE, "username", "x", "unitId", R.UU32());
        assertEquals(0, dao.count(Sys_user.class, Cnd.where("loginname", "=", "x" + CODE)));
    }

    @Test
    public void getUserListGivesTheSignedUpMen() {
        // With isMenWomen 2 the men's event has nobody.
        List<NutMap> rows = admin.rows(RESULTS + "getUserList", "activityId", activity1, "eventId", men, "isMenWomen", 1);
        assertEquals(Set.of(MAN1, MAN2), values(rows, "loginname"));
        assertEquals(0, admin.rows(RESULTS + "getUserList", "activityId", activity1, "eventId", men, "isMenWomen", 2).size());
    }

    @Test
    public void getUnionDetailsCountsTheUnionsSignUps() {
        // One sign-up of union 1 for the men's event.
        assertEquals(1, admin.result(RESULTS + "getUnionDetails", "activityId", activity1, "eventId", men, "unionId", union1).getInt("data"));
    }

    @Test
    public void getUnionListGivesTheUnionsSignedUp() {
        assertEquals(Set.of(UNION1, UNION2), values(admin.rows(RESULTS + "getUnionList", "activityId", activity1, "eventId", men), "unionname"));
    }

    @Test
    public void getUserDataGivesIndividualResultsByRank() {
        List<NutMap> rows = admin.rows(RESULTS + "getUserData", "activityId", activity1, "eventId", men, "isMenWomen", 1);
        // Ordered by ranking: union 1's 9 points first, then union 2's 7.
        assertEquals(List.of(UNION1 + 9.0, UNION2 + 7.0), rows.stream().map(row -> row.getString("unionname") + row.getDouble("integral")).collect(Collectors.toList()));
        assertEquals(0, admin.rows(RESULTS + "getUserData", "activityId", activity1, "eventId", men, "isMenWomen", 2).size());
    }

    @Test
    public void getUnionDataGivesTeamResultsByRank() {
        List<NutMap> rows = admin.rows(RESULTS + "getUnionData", "activityId", activity1, "eventId", group);
        // Team results by ranking: union 2 with 8 people, then union 1 with 6.
        assertEquals(List.of(union2 + 8, union1 + 6), rows.stream().map(row -> row.getString("unionId") + row.getInt("numberOfPeople")).collect(Collectors.toList()));
    }

    @Test
    public void getPrizesSplitsTeamMenAndWomen() {
        NutMap prizes = admin.result(PRIZE + "getPrizes", "year", YEAR, "activityId", activity1, "unionId", union2).getAs("data", NutMap.class);
        // keySet prints as "[name]", and the empty 其他 bucket prints as "{}"; union 2 has one event
        // in each of the other three buckets.
        assertEquals("[" + GROUP + "][" + MEN + "][" + WOMEN + "]{}", ((Map<?, ?>) prizes.get("团体项目")).keySet() + "" + ((Map<?, ?>) prizes.get("男子项目")).keySet()
                + ((Map<?, ?>) prizes.get("女子项目")).keySet() + prizes.get("其他"));
        prizes = admin.result(PRIZE + "getPrizes", "year", YEAR, "activityId", activity1, "unionId", R.UU32()).getAs("data", NutMap.class);
        // A union with no results gets all four buckets, each empty.
        assertEquals(4, prizes.values().stream().filter(bucket -> ((Map<?, ?>) bucket).isEmpty()).count());
        // An event id linked to the activity but with no event row; a result for it must not make
        // getPrizes fail (code 0).
        String gone = R.UU32(), union = R.UU32();
        row("activity_school_event", "activityId", activity1, "eventId", gone);
        row("activity_results", "activityId", activity1, "eventId", gone, "unionId", union, "ranking", 1);
        assertEquals(0, admin.result(PRIZE + "getPrizes", "year", YEAR, "activityId", activity1, "unionId", union).getInt("code"));
    }

    @Test
    public void summaryCountsPlacesPerUnion() {
        // 一会: 第1名 个人1 + 人数0, 第2名 团体6人; 二会: 第1名 个人1 + 团体8人, 第2名 个人1
        NutMap row = unionRow(UNION1, "score", PRIZE + "summary", "activityId", activity1);
        // totalPeople is one + two + three: 1 + 6 + 0 = 7.
        assertEquals("1 6 0 7", row.get("one") + " " + row.get("two") + " " + row.get("three") + " " + row.get("totalPeople"));
        row = unionRow(UNION2, "score", PRIZE + "summary", "activityId", activity1);
        // 9 + 1 = 10 people for union 2.
        assertEquals("9 1 10", row.get("one") + " " + row.get("two") + " " + row.get("totalPeople"));
    }
    @Test
    public void isMaleFemaleSumsPerUnionWithGroupEventsAtHalf() {
        // awardsMode 1 counts only individual events: union 2 gets 7.
        NutMap row = unionRow(UNION2, "score", SCORE + "isMaleFemale", "activityId", activity1, "sex", "男", "awardsMode", 1);
        assertEquals("7.0 7.0", row.get(MEN) + " " + row.get("totalScore"));
        // awardsMode 3 counts only the team event at half points: 18 / 2 = 9.
        row = unionRow(UNION2, "score", SCORE + "isMaleFemale", "activityId", activity1, "sex", "男", "awardsMode", 3);
        assertEquals("9.0 9.0", row.get(GROUP) + " " + row.get("totalScore"));
        // awardsMode 4 counts both: 9 + 10 / 2 = 14.
        row = unionRow(UNION1, "score", SCORE + "isMaleFemale", "activityId", activity1, "sex", "男", "awardsMode", 4);
        assertEquals("9.0 5.0 14.0", row.get(MEN) + " " + row.get(GROUP) + " " + row.get("totalScore"));
    }

    @Test
    public void isTopEightListsPeopleOrUnionsByPlace() {
        // Mode 1 lists the individual event, with people shown as name(union) and their places.
        NutMap data = admin.result(SCORE + "isTopEight", "activityId", activity1, "sex", "男", "awardsMode", 1).getAs("data", NutMap.class);
        assertEquals(Set.of(MEN), values(data.getAsList("eventList", NutMap.class), "label"));
        assertEquals(Set.of(MAN1 + "(" + UNION1 + ")1", MAN2 + "(" + UNION2 + ")2"), data.getAsList("userList", NutMap.class).stream()
                .map(row -> row.getString("username") + row.getInt("ranking")).collect(Collectors.toSet()));
        // Mode 2 lists the team event, with unions and their places.
        data = admin.result(SCORE + "isTopEight", "activityId", activity1, "sex", "男", "awardsMode", 2).getAs("data", NutMap.class);
        assertEquals(Set.of(GROUP), values(data.getAsList("eventList", NutMap.class), "label"));
        assertEquals(Set.of(UNION2 + 1, UNION1 + 2), data.getAsList("userList", NutMap.class).stream()
                .filter(row -> GROUP.equals(row.getString("allname"))).map(row -> row.getString("username") + row.getInt("ranking")).collect(Collectors.toSet()));
    }

    @Test
    public void getActivitysGivesTheYearsActivities() {
        assertEquals(Set.of(ACTIVITY1, ACTIVITY2), values(admin.rows(SCORE + "getActivitys", "year", YEAR), "name"));
    }

    @Test
    public void isScoreTopEightSumsTheSexAndMixedEvents() {
        // Men's event plus half the team event: 9 + 10 / 2 = 14 for union 1; the women's event
        // plus half: 9 + 18 / 2 = 18 for union 2.
        assertEquals(14.0, unionRow(UNION1, "score", SCORE + "isScoreTopEight", "activityId", activity1, "sex", "男").getDouble("totalScore"), 0);
        assertEquals(18.0, unionRow(UNION2, "score", SCORE + "isScoreTopEight", "activityId", activity1, "sex", "女").getDouble("totalScore"), 0);
    }

    @Test
    public void getAnnualResultsSumsEveryResultPerActivity() {
        NutMap row = unionRow(UNION1, "score", SCORE + "getAnnualResults", "year", YEAR);
        // Full points here: 9 + 10 = 19 in activity 1, 5 in activity 2, 24 in all; union 2 has 7 +
        // 9 + 18 = 34.
        assertEquals("19.0 5.0 24.0", row.get(ACTIVITY1) + " " + row.get(ACTIVITY2) + " " + row.get("总分"));
        assertEquals(34.0, unionRow(UNION2, "score", SCORE + "getAnnualResults", "year", YEAR).getDouble("总分"), 0);
    }

    @Test
    public void getYear8AddsHalfTheGroupPoints() {
        NutMap row = unionRow(UNION1, "score", SCORE + "getYear8", "isMenWomen", 1, "year", YEAR);
        // Men's points plus half the team points: 9 + 5 = 14, then 5, 19 in all.
        assertEquals("14.0 5.0 19.0", row.get(ACTIVITY1) + " " + row.get(ACTIVITY2) + " " + row.get("总分"));
        row = unionRow(UNION2, "score", SCORE + "getYear8", "isMenWomen", 2, "year", YEAR);
        // Women: 9 + 18 / 2 = 18; activity 2 has no women's result, so 0.0.
        assertEquals("18.0 0.0 18.0", row.get(ACTIVITY1) + " " + row.get(ACTIVITY2) + " " + row.get("总分"));
    }

    @Test
    public void doGetYear8RanksTheBestEightInWord() throws Exception {
        String text = wordText(SCORE + "doGetYear8", "isMenWomen", 1, "year", YEAR);
        assertTrue(text, text.contains(YEAR + "年运动会男子积分表"));
        // Union 2's men's total is 7 + 18 / 2 = 16, which puts it second behind 19.
        assertTrue(text, text.contains("1\t" + UNION1 + "\t19.0\n2\t" + UNION2 + "\t16.0"));
    }

    @Test
    public void doExport8ByActivityRanksTheActivitysUnionsInWord() throws Exception {
        String text = wordText(SCORE + "doExport8ByActivity", "activityId", activity1, "isMenWomen", 1);
        // Within activity 1, union 2's 16 beats union 1's 14.
        assertTrue(text, text.contains("1\t" + UNION2 + "\t16.0\n2\t" + UNION1 + "\t14.0"));
    }

    @Test
    public void doExcelCjListsEveryResultOfTheUnion() throws Exception {
        // 团体成绩无人员, 积分减半: 10 -> 5
        NutMap row = sheetRow(GROUP, SCORE + "doExcelCj", "activityId", activity1, "unionId", union1);
        // Union 1 placed second in the team event.
        assertEquals(UNION1 + " 2 5", row.get("部门工会名称") + " " + row.get("名次") + " " + row.get("积分"));
        // An individual result keeps its full 9 points.
        assertEquals("9", sheetRow(MAN1, SCORE + "doExcelCj", "activityId", activity1, "unionId", union1).get("积分"));
        // Only the requested union's results are in the sheet.
        assertEquals(null, sheetRow(UNION2, SCORE + "doExcelCj", "activityId", activity1, "unionId", union1));
    }

    @Test
    public void exportGetYear8() throws Exception {
        NutMap row = sheetRow(UNION1, EXPORT + "getYear8", "isMenWomen", 1, "year", YEAR);
        // Union 1's 19 is first in the men's yearly table.
        assertEquals("1 14.0 5.0 19.0", row.get("名次") + " " + row.get(ACTIVITY1) + " " + row.get(ACTIVITY2) + " " + row.get("总分"));
    }

    @Test
    public void exportGetAnnualResults() throws Exception {
        NutMap row = sheetRow(UNION1, EXPORT + "getAnnualResults", "year", YEAR);
        // Union 1's 24 ranks second behind union 2's 34.
        assertEquals("2 19.0 5.0 24.0", row.get("名次") + " " + row.get(ACTIVITY1) + " " + row.get(ACTIVITY2) + " " + row.get("总分"));
    }

    @Test
    public void exportIsMaleFemale() throws Exception {
        NutMap row = sheetRow(UNION2, EXPORT + "isMaleFemale", "activityId", activity1, "sex", "男", "awardsMode", 4);
        // Union 2: 7 + 18 / 2 = 16, ranked first over union 1's 14.
        assertEquals("1 7.0 9.0 16.0", row.get("名次") + " " + row.get(MEN) + " " + row.get(GROUP) + " " + row.get("总分"));
    }

    @Test
    public void exportIsTopEight() throws Exception {
        // MAN2 was second in the men's event.
        assertEquals("2", sheetRow(MAN2 + "(" + UNION2 + ")", EXPORT + "isTopEight", "activityId", activity1, "sex", "男", "awardsMode", 1).get("名次"));
    }

    @Test
    public void exportIsScoreTopEight() throws Exception {
        NutMap row = sheetRow(UNION1, EXPORT + "isScoreTopEight", "activityId", activity1, "sex", "女");
        // Union 1 has no women's result, only half its team points: 10 / 2 = 5, second behind
        // union 2's 18.
        assertEquals("2 5.0", row.get("名次") + " " + row.get("总分"));
    }
}
