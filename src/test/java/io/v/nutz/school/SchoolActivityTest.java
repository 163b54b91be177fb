/*
 * Integration tests for the school-activity endpoints: activity info management, yearly plans,
 * calendar lists, applet sign-up without login, review, reminders with SMS, reading (Excel import
 * and export) and grades. A one-time class setup writes unions, units, a club, users, events and
 * three activities into the database, partly through dao and partly through the API. It keeps
 * their ids in static fields that the tests then read. Each test calls endpoints through the
 * Client session of a chosen user and checks the answers and the stored rows. Activities, units
 * and login names carry the random CODE, so name filters pick out only this run's rows.
 */
package io.v.nutz.school;

import static org.junit.Assert.*;

import io.v.nutz.AppTest;
import io.v.nutz.activity.models.*;

import java.io.*;
import java.util.*;
import java.util.stream.*;

import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.*;
import org.nutz.dao.*;
import org.nutz.http.*;
import org.nutz.http.Header;
import org.nutz.json.Json;
import org.nutz.lang.Times;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

public class SchoolActivityTest extends AppTest {

    /**
     * CODE is random per run and serves as activity name, unit name and login-name suffix; the
     * login constants built from it are the names the setup users log in with.
     */
    static final String CODE = R.UU16(), MANAGE = "/platform/activity/school/info/mange/", PLAN = "/platform/activity/school/plan/",
            LIST = "/platform/activity/applets/list/", REMIND = "/platform/activity/remind/", READING = "/platform/activity/reading/",
            GRADES = "/platform/activity/school/grades/", UNION_ADMIN = "h04" + CODE, CONTACT1 = "c1" + CODE, ATHLETE = "a1" + CODE;

    /** 报名中, 报名截止, 比赛中, 已结束: 报名与比赛起止距今的天数 */
    static final int[][] WINDOWS = {{-10, 10, 20, 30}, {-30, -10, 10, 20}, {-30, -20, -5, 5}, {-40, -30, -20, -5}};

    /**
     * Filled by setUpSchool and read by every test; unions are created with a name equal to their
     * id, so a union id can be compared with a returned unionname.
     */
    static String union1, union2, disabledUnion, unit1, club, singleEvent, teamEvent, otherEvent, unionAdminId, contact1Id, contact2Id, athleteId, orphanUserId;

    /**
     * importAnswer keeps the msg of the setup import into unionActivity, which the reading test
     * checks.
     */
    static String signUpActivity, unionActivity, clubActivity, importAnswer;

    /**
     * One session per role; anonymous has empty credentials and is used for applet paths that need
     * no login, while plain's requests to protected paths are expected to answer 302.
     */
    static Client admin, unionAdmin, clubAdmin, anonymous, plain;

    /**
     * Order matters: events must exist before activity(), which lists singleEvent and teamEvent,
     * and unionAdmin must exist before importSheet, which sends its cookie. signUpActivity gets
     * three status-2 applies, all from union1 (the athlete twice, for the single and the team
     * event), which later tests count as 3; clubActivity gets one from union2.
     */
    @BeforeClass
    public static void setUpSchool() throws IOException {
        union1 = union(true);
        union2 = union(true);
        disabledUnion = union(false);
        unit1 = unit(union1);
        // unit2 and the club admin belong to union2; the club admin is then linked to the club row
        // through sys_club_user.
        String unit2 = unit(union2), clubAdminId = user("h02" + CODE, union2, unit2, "H02");
        club = row("sys_club");
        dao.insert("sys_club_user", Chain.make("userid", clubAdminId).add("clubid", club));
        unionAdminId = user(UNION_ADMIN, union1, unit1, "H04", role("activity.reading"));
        contact1Id = user(CONTACT1, union1, unit1);
        contact2Id = user("c2" + CODE, union2, unit2);
        athleteId = user(ATHLETE, union1, unit1);
        // The orphan's unit is tied to the union id "none", which has no union row; the import
        // test expects such a user to be rejected.
        orphanUserId = user("nx" + CODE, union1, unit("none"));
        contact(contact1Id, union1);
        contact(contact2Id, union2);
        singleEvent = event("1");
        teamEvent = event("2");
        // otherEvent is never attached to the setup activities; the edit test and an import
        // rejection case rely on that.
        otherEvent = event("1");
        admin = admin();
        unionAdmin = new Client(UNION_ADMIN, "pw");
        clubAdmin = new Client("h02" + CODE, "pw");
        anonymous = new Client("", "");
        plain = plain();
        signUpActivity = activity(admin, 40001, 0, ", unitSponsor:'" + unit1 + "'");
        apply(signUpActivity, athleteId, union1, singleEvent, 2);
        apply(signUpActivity, contact1Id, union1, singleEvent, 2);
        apply(signUpActivity, athleteId, union1, teamEvent, 2);
        unionActivity = activity(unionAdmin, 40002, 0, "");
        // Three rows: the athlete with the single event and no identity cell, then contact1 and
        // the union admin with no event and an identity in the third column.
        importAnswer = importSheet(unionActivity, ATHLETE + "," + singleEvent, CONTACT1 + ",,领队", UNION_ADMIN + ",,教练");
        clubActivity = activity(admin, 40003, 0, ", belongClubId:'" + club + "'");
        apply(clubActivity, contact2Id, union2, singleEvent, 2);
    }

    private static String row(String table, Object... kv) {
        // An odd-length kv carries the id as its first element; e.g. row("sys_union", id,
        // "unionname", id) uses id and adds one pair. An even length, including none, gets a
        // random UU32 id. The id is cast to String, so an explicit id must be a String.
        Object id = kv.length % 2 == 1 ? kv[0] : R.UU32();
        Chain chain = Chain.make("id", id);
        // Starts at index 1 when the first element was the id, so the key/value pairs stay
        // aligned.
        for (int i = kv.length % 2; i < kv.length; i += 2) {
            chain.add((String) kv[i], kv[i + 1]);
        }
        dao.insert(table, chain);
        return (String) id;
    }

    private static String union(boolean enabled) {
        String id = R.UU32();
        // The same id goes into both tables, and the union name is the id itself.
        row("sys_union", id, "unionname", id);
        return row("activity_basic_union", id, "unionname", id, "isEnable", enabled);
    }

    private static String unit(String unionId) {
        // The inner row() returns the sys_unit id, which the outer call takes as its explicit id
        // (odd argument count), so both tables share it; every unit is named CODE.
        return row("activity_basic_unit", row("sys_unit", "name", CODE), "unionid", unionId);
    }

    /**
     * Makes the user a contact of the union through a fixed role row scoped to it, and sets their
     * mobile to their user id so phone numbers in answers and SMS can be matched to users.
     */
    private static void contact(String userId, String unionId) {
        dao.update("sys_user", Chain.make("mobile", userId), Cnd.where("id", "=", userId));
        dao.insert("sys_user_role", Chain.make("userId", userId).add("roleId", "5d342e614e9a48288d50154bcdcc75d3").add("unionid", unionId));
    }

    private static String event(String projectType) {
        String id = R.UU32();
        // allName and projectCode equal the id, so answers can be checked against it; endAgeDate
        // is the value the doAssignmentDate check expects on the activity's event row.
        return row("activity_event", id, "allName", id, "projectCode", id, "projectType", projectType, "endAgeDate", "1990-12-31");
    }

    private static String day(int offset) {
        // Date-time string for today shifted by offset days; its first four characters are the
        // year.
        return Times.sDT(Times.nextDay(new Date(), offset));
    }

    private static String activity(Client client, int level, int window, String more) {
        // window picks a row of WINDOWS; e.g. 2 gives apply start 30 days ago, apply end 20 days
        // ago, start 5 days ago and end in 5 days.
        int[] days = WINDOWS[window];
        // The body is Nutz-style JSON with single quotes; more is spliced in before the closing
        // brace, so it must begin with a comma, like ", belongClubId:'...'".
        String data = "{name:'" + CODE + "', activityLevel:" + level + ", applyWay:'1,3', close:false, isSave:false, applyStartTime:'" + day(days[0]) + "', applyEndTime:'"
                + day(days[1]) + "', startTime:'" + day(days[2]) + "', endTime:'" + day(days[3]) + "'" + more + "}";
        // Besides the two real events this sends an 'allItems' entry and an empty object; the
        // add/find test expects only the two real events to be stored.
        String events = "[{eventId:'" + singleEvent + "'},{eventId:'" + teamEvent + "'},{eventId:'allItems'},{}]";
        // The new activity id comes back as the data field.
        return client.result(MANAGE + "doAdd", "data", data, "events", events).getString("data");
    }

    private static String apply(String activityId, String userId, String unionId, String eventId, int status) {
        // Twelve arguments form an even list, so the apply gets a random id, which is returned;
        // applyUser is set to the applicant.
        return row("activity_school_apply", "activityId", activityId, "userId", userId, "applyUser", userId, "unionId", unionId, "eventId", eventId, "status", status);
    }

    private static List<NutMap> page(Client client, String path, Object... kv) {
        // Prepends page 1 with size 500 to the given pairs.
        return client.rows(path, Stream.concat(Stream.of("pageNumber", 1, "pageSize", 500), Stream.of(kv)).toArray());
    }

    private static List<NutMap> list(Object data) {
        // Round-trips any value through JSON to get a list of maps, whatever its original element
        // type.
        return Json.fromJsonAsList(NutMap.class, Json.toJson(data));
    }

    private static Set<String> values(List<NutMap> rows, String key) {
        // Duplicates collapse, so sizes taken from this set count distinct values.
        return rows.stream().map(row -> row.getString(key)).collect(Collectors.toSet());
    }

    private static NutMap find(List<NutMap> rows, String id) {
        // Optional.get throws when no row has the id, so a missing row fails the test.
        return rows.stream().filter(row -> id.equals(row.getString("id"))).findFirst().get();
    }

    private static List<NutMap> applets(String action, Map<String, ?> body) {
        // Posts the body as JSON with no login cookie and a 10 s timeout, and returns the list
        // under data.
        String answer = Http.post3(BASE + LIST + action, Json.toJson(body), Header.create().set("Content-Type", "application/json"), 10000).getContent();
        return list(Json.fromJson(NutMap.class, answer).get("data"));
    }

    private static String importSheet(String activityId, String... rows) throws IOException {
        Sheet sheet = new XSSFWorkbook().createSheet();
        // Row 0 is the header, so the loop runs one past rows.length and row i holds rows[i - 1].
        for (int i = 0; i <= rows.length; i++) {
            // split with limit -1 keeps trailing and inner empty cells; e.g. CONTACT1 + ",,领队"
            // gives three cells: user, empty project code, identity.
            String[] cells = (i == 0 ? "工号,项目编号,身份" : rows[i - 1]).split(",", -1);
            Row row = sheet.createRow(i);
            for (int j = 0; j < cells.length; j++) {
                // Empty cells are written with a null string instead of an empty one.
                row.createCell(j).setCellValue(cells[j].isEmpty() ? null : cells[j]);
            }
        }
        File file = File.createTempFile(CODE, ".xlsx");
        // The temp file is removed when the JVM exits.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            sheet.getWorkbook().write(out);
        }
        // Uploaded with the union admin's cookie, so the import runs as that user whoever calls
        // this.
        Response answer = Http.upload(BASE + READING + "importUserActivitys", Map.of("activityId", activityId, "file", file), Header.create().set("Cookie", unionAdmin.cookie()), 10000);
        // Only msg is returned: system.success on success, otherwise the rejection text.
        return Json.fromJson(NutMap.class, answer.getContent()).getString("msg");
    }

    @Test
    public void infoManageAddFindEditDelete() {
        // Created by the union admin at level 40002 in the open sign-up window.
        String id = activity(unionAdmin, 40002, 0, "");
        NutMap school = unionAdmin.result(MANAGE + "findOne", "id", id).getAs("data", NutMap.class);
        // Union names equal ids, so this set is compared with union ids; unions from earlier runs
        // may also appear, hence containsAll.
        Set<String> unions = values(list(dao.query(ActivityUnion.class, Cnd.where("activityId", "=", id))), "unionname");
        // Expects the two real events, both enabled unions in the activity's union list, the
        // disabled union left out, and the tissue row in state 3.
        assertEquals(List.of(Set.of(singleEvent, teamEvent), true, false, 3), List.of(values(list(school.get("schoolEvents")), "eventId"),
                unions.containsAll(Set.of(union1, union2)), unions.contains(disabledUnion), dao.fetch(ActivityTissue.class, id).getState()));
        // The edit sends only id and name plus a single event; the next check expects the event
        // list replaced by otherEvent.
        unionAdmin.call(MANAGE + "doEdit", "data", Json.toJson(Map.of("id", id, "name", "edited")), "events", "[{eventId:'" + otherEvent + "'}]");
        school = unionAdmin.result(MANAGE + "findOne", "id", id).getAs("data", NutMap.class);
        assertEquals(List.of("edited", Set.of(otherEvent)), List.of(school.getString("name"), values(list(school.get("schoolEvents")), "eventId")));
        unionAdmin.call(MANAGE + "doDelete", "id", id);
        assertEquals(0, dao.count(ActivitySchool.class, Cnd.where("id", "=", id)));
    }

    @Test
    public void infoManagePageData() {
        // One activity per WINDOWS row; ids[0] also gets gameStyle CODE for the filter check
        // below.
        String[] queries = {"one", "two", "three", "four"}, ids = {activity(admin, 40001, 0, ", gameStyle:'" + CODE + "'"), activity(admin, 40001, 1, ""), activity(admin, 40001, 2, ""), activity(admin, 40001, 3, "")};
        for (int i = 0; i < 16; i++) {
            // Pairs every query word with every activity, queries[i % 4] against ids[i / 4],
            // expecting one row only when i % 5 == 0. E.g. i = 5 pairs "two" with the
            // closed-sign-up activity (1 row) and i = 6 pairs "three" with it (0 rows), so each
            // word matches only its own window's activity.
            assertEquals(i % 5 == 0 ? 1 : 0, page(admin, MANAGE + "pageData", "query", queries[i % 4], "activityId", ids[i / 4]).size());
        }
        // The year comes from day(-10), the apply start of window 0.
        assertEquals(1, page(admin, MANAGE + "pageData", "activityId", ids[0], "year", day(-10).substring(0, 4), "activityLevel", 40001, "gameStyle", CODE).size());
        // Every activity is named CODE, so CODE matches and "x" + CODE does not.
        assertEquals(List.of(1, 0), List.of(page(admin, MANAGE + "pageData", "activityId", ids[0], "name", CODE).size(), page(admin, MANAGE + "pageData", "activityId", ids[0], "name", "x" + CODE).size()));
        List<String> listed = List.of(unionActivity, clubActivity, signUpActivity);
        for (String path : List.of(MANAGE + "pageData", REMIND + "getActivitys")) {
            Set<String> ofUnion = values(page(unionAdmin, path), "id"), ofClub = values(page(clubAdmin, path), "id");
            // Flattened as (union admin sees, club admin sees) for unionActivity, clubActivity and
            // signUpActivity: the union admin sees only unionActivity, the club admin only
            // clubActivity, and neither sees signUpActivity.
            assertEquals(List.of(true, false, false, true, false, false), listed.stream().flatMap(id -> Stream.of(ofUnion.contains(id), ofClub.contains(id))).collect(Collectors.toList()));
        }
    }

    @Test
    public void infoManageEventsAndUnionLimit() {
        assertEquals(singleEvent, admin.result(MANAGE + "getEventData", "id", singleEvent).getAs("data", NutMap.class).getString("allName"));
        // The eventId parameter is sent twice, once per event; both events are expected back.
        assertEquals(Set.of(singleEvent, teamEvent), values(admin.rows(MANAGE + "getEventApply", "activityId", signUpActivity, "eventId", singleEvent, "eventId", teamEvent), "allname"));
        ActivitySchoolEvent event = dao.fetch(ActivitySchoolEvent.class, Cnd.where("activityId", "=", unionActivity).and("eventId", "=", singleEvent));
        // Sends an 'allItems' entry and the id of unionActivity's single-event row; that row is
        // then expected to carry 1990-12-31, the endAgeDate stored on the event.
        admin.call(MANAGE + "doAssignmentDate", "events", "[{eventId:'allItems'}, {id:'" + event.getId() + "', eventId:'" + singleEvent + "'}]");
        assertEquals("1990-12-31", String.format("%tF", dao.fetch(ActivitySchoolEvent.class, event.getId()).getEndAgeDate()));
        // A random group id, so the scope row inserted next is very likely the only member of the
        // group.
        int group = R.random(1, 999999999);
        row("activity_user_scope", "groupId", group, "userId", athleteId);
        // Four users are in union1 (union admin, contact1, athlete, orphan), so teacherCount is 4;
        // limited to the group holding only the athlete it is 1.
        assertEquals(List.of(4, 1), List.of(find(admin.rows(MANAGE + "getUnionLimit"), union1).getInt("teacherCount"),
                find(admin.rows(MANAGE + "getUnionLimit", "activityScopeId", group), union1).getInt("teacherCount")));
    }

    private static List<NutMap> plans() {
        // Year 2031 and name CODE narrow the list to this run's 2031 plans.
        return page(admin, PLAN + "pageData", "year", 2031, "name", CODE);
    }

    @Test
    public void planAddListEditDelete() {
        // Three plans named CODE: 2031 and 2032 through the API and a 2031 row inserted directly
        // with a type; plans() is expected to return exactly one of them.
        admin.call(PLAN + "doAdd", "name", CODE, "time", "2031-05", "event", "run");
        admin.call(PLAN + "doAdd", "name", CODE, "time", "2032-05", "event", "run");
        row("activity_plan", "name", CODE, "time", "2031-06", "type", "40001");
        String id = plans().get(0).getString("id");
        admin.call(PLAN + "doEdit", "id", id, "content", "edited");
        assertEquals(List.of(1, "edited"), List.of(plans().size(), plans().get(0).getString("content")));
        admin.call(PLAN + "doDelete", "id", id);
        assertEquals(0, plans().size());
    }

    @Test
    public void calendarLists() {
        // A tissue row inserted directly with type 40002 and signUpMethod 1, expected in the
        // getWyData list.
        String signUp = row("activity_tissue", "type", 40002, "signUpMethod", 1);
        // signUpActivity's unitSponsor is unit1, whose name is CODE.
        assertEquals(CODE, find(admin.rows("/platform/activity/calendar/getData"), signUpActivity).getString("unitName"));
        assertEquals(40002, find(admin.rows("/platform/activity/calendar/getWyData"), signUp).getInt("activityType"));
    }

    @Test
    public void appletsSignUpWithoutLogin() {
        // history lies in the ended window, id in the open one.
        String history = activity(admin, 40001, 3, ""), id = activity(admin, 40001, 0, "");
        // Applies to the ended activity with status 1; the stored status is then expected to be 2.
        applets("doApply", Map.of("apply", Map.of("activityId", history, "applyUser", athleteId, "status", 1)));
        assertEquals(2, (int) dao.fetch(ActivitySchoolApply.class, Cnd.where("activityId", "=", history)).getStatus());
        List<NutMap> recent = page(anonymous, LIST + "pageData", "userId", athleteId, "time", "recent");
        // personNum 3 counts the three setup applies on signUpActivity; history is expected only
        // in the history list, not the recent one.
        assertEquals(List.of(1, 0, 3, false, true), List.of(find(recent, signUpActivity).getInt("applied"), find(recent, id).getInt("applied"), find(recent, signUpActivity).getInt("personNum"),
                values(recent, "id").contains(history), values(page(anonymous, LIST + "pageData", "userId", athleteId, "time", "history"), "id").contains(history)));
        assertEquals(1, anonymous.result(LIST + "getActivity", "id", signUpActivity, "userId", athleteId).getAs("data", NutMap.class).getInt("applied"));
        // After contact1 (union1) and contact2 (union2) apply, a union1 unite apply names the
        // athlete and the union admin; contact1 then drops out of union1's list while contact2
        // stays in union2's, so a unite apply is expected to replace only its own union's applies.
        apply(id, contact1Id, union1, singleEvent, 2);
        apply(id, contact2Id, union2, singleEvent, 2);
        applets("doUniteApply", Map.of("activityId", id, "unionId", union1, "apply", List.of(Map.of("userId", athleteId, "applyUser", athleteId, "unionId", union1), Map.of("userId", unionAdminId, "unionId", union1))));
        // Removing the athlete leaves only the union admin for union1.
        applets("removeApply", Map.of("activityId", id, "userId", athleteId));
        assertEquals(Set.of(unionAdminId), values(applets("getApplyPerson", Map.of("activityId", id, "unionId", union1)), "userId"));
        assertEquals(Set.of(contact2Id), values(applets("getApplyPerson", Map.of("activityId", id, "unionId", union2)), "userId"));
        // findUser for contact1 is expected to return all four union1 users, the orphan included.
        assertEquals(Set.of(unionAdminId, contact1Id, athleteId, orphanUserId), values(applets("findUser", Map.of("userId", contact1Id)), "applyUser"));
    }

    @Test
    public void reviewListsAndPasses() {
        // pending is the only status-1 apply on an open activity; the status-2 apply and the
        // status-1 apply on a closed-sign-up activity are expected to stay out of the review list.
        String open = activity(admin, 40001, 0, ""), pending = apply(open, athleteId, union1, singleEvent, 1);
        apply(open, contact1Id, union1, singleEvent, 2);
        apply(activity(admin, 40001, 1, ""), athleteId, union1, singleEvent, 1);
        assertEquals(Set.of(pending), values(page(admin, "/platform/activity/review/pageData", "name", CODE), "id"));
        // Without the page's permission, both listing and deciding answer with a 302.
        assertEquals(List.of(302, 302), List.of(plain.send("/platform/activity/review/pageData").statusCode(), plain.send("/platform/activity/review/doPassFail", "id", pending, "status", "3").statusCode()));
        admin.call("/platform/activity/review/doPassFail", "id", pending, "status", "3");
        assertEquals(3, (int) dao.fetch(ActivitySchoolApply.class, pending).getStatus());
    }

    @Test
    public void remindListsUnionsAndSendsSms() {
        // 3 is the number of setup applies on signUpActivity; an activity whose sign-up has closed
        // is not listed.
        assertEquals(3, page(admin, REMIND + "pageData", "activityId", signUpActivity).get(0).getInt("applyNum"));
        assertEquals(0, page(admin, REMIND + "pageData", "activityId", activity(admin, 40001, 1, "")).size());
        List<NutMap> rows = admin.rows(REMIND + "getUnionRemind", "activityId", signUpActivity);
        NutMap first = find(rows, union1);
        // union1's telephone is contact1's mobile, which contact() set to its id; union1 holds the
        // three applies, union2 none.
        assertEquals(List.of(contact1Id, 3, 0), List.of(first.getString("telephone"), list(first.get("users")).size(), find(rows, union2).getInt("num")));
        // contact3 joins union2 with no unit, to check that every contact of that union is
        // messaged.
        String phone = R.UU16(), contact3Id = user("c3" + CODE, union2, null);
        contact(contact3Id, union2);
        assertEquals(302, plain.send(REMIND + "sendRemind", "phone", phone, "unionname", CODE).statusCode());
        // phone holds two numbers joined by a comma; both are expected to get the message.
        admin.call(REMIND + "sendRemind", "phone", phone + "," + contact1Id, "unionname", CODE);
        // sendAllRemind is expected to message union2's contacts, whose union has no apply, and
        // not union1's contact.
        admin.call(REMIND + "sendAllRemind", "activityId", signUpActivity);
        // Reads the messages recorded by the SMS endpoint on port 8099 and keys each one by mobile
        // followed by content.
        Set<String> sent = Json.fromJsonAsList(NutMap.class, Http.get("http://127.0.0.1:8099/sms/messages").getContent()).stream().map(m -> m.getString("mobile") + m.getString("content")).collect(Collectors.toSet());
        assertEquals(List.of(true, true, true, true, false), List.of(sent.contains(phone + "@1@=" + CODE), sent.contains(contact1Id + "@1@=" + CODE), sent.contains(contact2Id + "@1@=" + union2), sent.contains(contact3Id + "@1@=" + union2), sent.contains(contact1Id + "@1@=" + union1)));
    }

    @Test
    public void readingListsImportsAndExportsSignUps() throws IOException {
        // Each admin reads the groups of the activity at their own level.
        List<NutMap> unionGroups = unionAdmin.rows(READING + "getData", "id", unionActivity, "activityLevel", 40002), clubGroups = clubAdmin.rows(READING + "getData", "id", clubActivity, "activityLevel", 40003);
        // The union1 group holds the three imported rows; the club group counts contact2's single
        // apply.
        assertEquals(List.of(true, union1, 3, club, 1), List.of(values(unionAdmin.rows(READING + "getNearActivity", "year", day(20).substring(0, 4), "activityLevel", 40002), "id").contains(unionActivity), unionGroups.get(0).getString("id"), list(unionGroups.get(0).get("apply")).size(), clubGroups.get(0).getString("id"), clubGroups.get(0).getInt("num")));
        ActivitySchoolApply athlete = dao.fetch(ActivitySchoolApply.class, Cnd.where("activityId", "=", unionActivity).and("userId", "=", athleteId));
        // The athlete's import row had no identity cell, yet identity is expected as ["1"] and
        // status as 2.
        assertEquals(List.of("system.success", singleEvent, List.of("1"), 2), List.of(importAnswer, athlete.getEventId(), athlete.getIdentity(), athlete.getStatus()));
        // The exported workbook bytes are read back with POI.
        Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(unionAdmin.send(READING + "doExportByEnroll", "id", unionActivity, "unionId", union1).body())).getSheetAt(0);
        // The title row names the union (its id), contact1 as 领队 and the union admin as 教练, as
        // marked in the import's identity column.
        assertEquals("参赛队名：" + union1 + "    团长：暂无，领队：" + CONTACT1 + "，教练：" + UNION_ADMIN, sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals(ATHLETE, sheet.getRow(2).getCell(0).getStringCellValue());
        // The admin's request is expected to succeed with code 0.
        assertEquals(0, admin.result(READING + "getData", "id", unionActivity, "activityLevel", 40002).getInt("code"));
        String noUnit = R.UU16();
        // A sysadmin user with no union or unit still gets union1 as the first group.
        user(noUnit, null, null, "sysadmin");
        assertEquals(union1, new Client(noUnit, "pw").rows(READING + "getData", "id", unionActivity, "activityLevel", 40002).get(0).getString("id"));
        // The union admin may not export another union (403); plain is redirected (302).
        assertEquals(List.of(403, 302), List.of(unionAdmin.send(READING + "doExportByEnroll", "id", unionActivity, "unionId", union2).statusCode(), plain.send(READING + "doExportByEnroll", "id", unionActivity, "unionId", union1).statusCode()));
    }

    @Test
    public void readingImportRejectsBadRowsWhole() throws IOException {
        String id = activity(unionAdmin, 40002, 0, "");
        // Each bad row differs in one way: an unknown login, a union2 user, the orphan whose unit
        // has no union, a project code that is no event, an event not on this activity, and a team
        // event; the second element is a fragment of the expected message.
        String[][] cases = {{"x" + CODE + "," + singleEvent, "此用户不存在"}, {"c2" + CODE + "," + singleEvent, "不是本工会人员"}, {"nx" + CODE + "," + singleEvent, "是否有活动工会"},
                {CONTACT1 + "," + CODE, "项目编号是否存在"}, {CONTACT1 + "," + otherEvent, "项目编号在此活动中没有"}, {CONTACT1 + "," + teamEvent, "编号项目下是否存在小队"}};
        for (String[] bad : cases) {
            // The valid athlete row comes first, so a rejection must undo it as well.
            assertTrue(importSheet(id, ATHLETE + "," + singleEvent, bad[0]).contains(bad[1]));
        }
        // No apply is stored at all, so a single bad row is expected to reject the whole sheet.
        assertEquals(0, dao.count(ActivitySchoolApply.class, Cnd.where("activityId", "=", id)));
    }

    private static String grades(String activityId, String... userIds) {
        // Every grade uses unit1 and the single event.
        return Json.toJson(Stream.of(userIds).map(userId -> Map.of("userId", userId, "unitId", unit1, "eventId", singleEvent, "activityId", activityId)).collect(Collectors.toList()));
    }

    @Test
    public void gradesListsAndAssigns() {
        NutMap data = admin.result(GRADES + "data", "activityId", signUpActivity, "pageNumber", 1, "pageSize", 10).getAs("data", NutMap.class);
        List<NutMap> rows = list(data.getAs("hds", NutMap.class).get("list"));
        // The single event has two applies (athlete, contact1) and the team event one (athlete).
        assertEquals(Map.of(singleEvent, 2, teamEvent, 1), rows.stream().collect(Collectors.toMap(row -> row.getString("eventId"), row -> row.getInt("applyNum"))));
        assertEquals(Set.of(CODE), values(admin.rows(GRADES + "findUnit", "id", unionActivity), "unitname"));
        // Only the athlete has an event in the unionActivity import, so it is the only one listed
        // for unit1.
        assertEquals(Set.of(ATHLETE), values(admin.rows(GRADES + "findCyRy", "hdid", unionActivity, "unitid", unit1), "username"));
        String id = signUpActivity, other = R.UU32();
        // Saves athlete and contact1 for signUpActivity, contact1 for a random other activity,
        // then the union admin again for signUpActivity; the later call is expected to replace the
        // first set, while the other activity's grade stays.
        admin.call(GRADES + "tdDo", "grades", grades(id, athleteId, contact1Id), "unitid", unit1, "eventId", singleEvent, "activityId", id);
        admin.call(GRADES + "tdDo", "grades", grades(other, contact1Id), "unitid", unit1, "eventId", singleEvent, "activityId", other);
        admin.call(GRADES + "tdDo", "grades", grades(id, unionAdminId), "unitid", unit1, "eventId", singleEvent, "activityId", id);
        assertEquals(Set.of(unionAdminId), values(admin.rows(GRADES + "findSaveCj", "id", id, "eventId", singleEvent), "userId"));
        assertEquals(Set.of(contact1Id), values(admin.rows(GRADES + "findSaveCj", "id", other, "eventId", singleEvent), "userId"));
        // The individual grade adds the athlete next to the union admin in findGrCj.
        admin.call(GRADES + "grjxDo", "grades", grades(id, athleteId));
        assertEquals(Set.of(athleteId, unionAdminId), values(admin.rows(GRADES + "findGrCj", "id", id, "eventId", singleEvent), "userId"));
        // Expected to list only contact1, the single-event applicant of signUpActivity that still
        // has no grade there.
        List<NutMap> rest = page(admin, GRADES + "findGrUser", "id", signUpActivity, "eventId", singleEvent);
        assertEquals(List.of(1, contact1Id, CODE), List.of(rest.size(), rest.get(0).getString("userid"), rest.get(0).getString("unitname")));
    }
}
