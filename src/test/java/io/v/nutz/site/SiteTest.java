/*
 * Integration tests for site booking: site types with ordered audit states and their reviewers,
 * site records, per-day reservations, two-step review and the record list. Flow builds a fresh
 * fixture per test: a new unit, an applicant and two reviewers in it, a type whose state ids lie
 * above every existing one, and one site of that type. Tests book and review through Client
 * sessions of those users, then check both the answers and the ActivitySiteReserve rows. Random
 * module, unit and login names keep each fixture apart from rows of other tests or runs.
 */
package io.v.nutz.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.v.nutz.AppTest;
import io.v.nutz.activity.models.ActivitySiteInfo;
import io.v.nutz.activity.models.ActivitySiteReserve;
import io.v.nutz.activity.models.ActivityType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

public class SiteTest extends AppTest {

    static final String TYPE = "/platform/activity/site/type/", MANAGE = "/platform/activity/site/mange/",
            RESERVE = "/platform/activity/site/reserve/", REVIEW = "/platform/activity/site/review/";

    /** 新的场地类型(一审、二审各一位审核人, 通过, 拒绝)及其一个场地; 申请人与审核人是同一新单位的新用户 */
    static class Flow {
        /**
         * Field initializers run before the constructor body, so admin is already usable there.
         */
        final Client admin = admin();
        final String module = R.UU16(), unit = R.UU16(), applicant = R.UU16(), reviewer1 = R.UU16(), reviewer2 = R.UU16();
        final String applicantId, reviewer1Id, reviewer2Id, siteId;
        final int start, typeId;

        Flow() {
            dao.insert("sys_unit", Chain.make("id", unit).add("name", "单位" + unit));
            // All three users share the literal union "union" and the new unit; both reviewers get
            // the review role.
            applicantId = user(applicant, "union", unit);
            String reviewer = role("activity.site.review");
            reviewer1Id = user(reviewer1, "union", unit, reviewer);
            reviewer2Id = user(reviewer2, "union", unit, reviewer);
            // Starting ten above the largest state id leaves the four new ids free; e.g. a largest
            // of 120 gives 130, 140, 150 and 160.
            start = admin.result(TYPE + "findMaxStateId").getInt("data") + 10;
            // States in order: first review by reviewer1, second by reviewer2, then type "3" and
            // type "1"; the review test expects passed requests to end in start + 20 and refused
            // ones in start + 30.
            admin.call(TYPE + "doHandle", "data", "{moduleName:'" + module + "',auditStateList:[" + state(start, "0", reviewer1Id) + ","
                    + state(start + 10, "0", reviewer2Id) + "," + state(start + 20, "3") + "," + state(start + 30, "1") + "]}");
            typeId = dao.fetch(ActivityType.class, Cnd.where("moduleName", "=", module)).getId();
            // The applicant is the site's contact person.
            admin.call(MANAGE + "doAdd", "data", "{name:'" + module + "',typeId:" + typeId + ",state:true,contact_person:'" + applicant + "'}");
            siteId = dao.fetch(ActivitySiteInfo.class, Cnd.where("name", "=", module)).getId();
        }

        NutMap reserve(Client client, String from, String to, Object... days) {
            // data describes one time slot; each day is appended as another days parameter, so a
            // single call books that slot on several days.
            List<Object> kv = new ArrayList<>(List.of("data", "{site_id:'" + siteId + "',start_time:'" + from + "',end_time:'" + to + "',reserve_person:'p'}"));
            for (Object day : days) {
                kv.add("days");
                kv.add(day);
            }
            return client.result(RESERVE + "doAdd", kv.toArray());
        }

        /** 某列表中本类型的申请(按 sqid 一行), 取各自的预约日期 */
        List<String> days(Client client, String path, Object... kv) {
            // siteType restricts the list to this Flow's type; the caller's pairs are added after
            // it.
            List<Object> all = new ArrayList<>(List.of("pageNumber", 1, "pageSize", 50, "siteType", typeId));
            all.addAll(List.of(kv));
            // concat_day joins the days of one request with commas, e.g. "2030-01-01,2030-01-02".
            return client.rows(path + "pageData", all.toArray()).stream().map(row -> row.getString("concat_day")).toList();
        }

        String reserveId(String day) {
            // Site and day pick the row; callers use it only for days that hold one slot on the
            // site.
            return dao.fetch(ActivitySiteReserve.class, Cnd.where("site_id", "=", siteId).and("reserve_day", "=", day)).getId();
        }
    }

    /**
     * auditType is passed as given and userIds become the reviewer list, which may be empty; the
     * state name is "状态" followed by the id, which the audit history check relies on.
     */
    static String state(int stateId, String auditType, String... userIds) {
        List<NutMap> users = new ArrayList<>();
        for (String userId : userIds) {
            users.add(NutMap.NEW().addv("userId", userId));
        }
        return Json.toJson(NutMap.NEW().addv("stateId", stateId).addv("stateName", "状态" + stateId)
                .addv("stateAuditType", auditType).addv("auditStateUserList", users));
    }

    @Test
    public void typeListsShowStatesWithTheirUsers() {
        Flow flow = new Flow();
        // findAll nests the states in each type; the Flow's type is found by its module name.
        NutMap found = flow.admin.rows(TYPE + "findAll").stream().filter(type -> flow.module.equals(type.getString("moduleName"))).findFirst().get();
        List<NutMap> states = found.getList("auditStateList", NutMap.class);
        // States come back in the order they were sent.
        assertEquals(List.of(flow.start, flow.start + 10, flow.start + 20, flow.start + 30), states.stream().map(state -> state.getInt("stateId")).toList());
        assertEquals(flow.reviewer1Id, states.get(0).getList("auditStateUserList", NutMap.class).get(0).getString("userId"));
        // findOne by module returns the state list itself.
        states = flow.admin.rows(TYPE + "findOne", "module", flow.module);
        assertEquals(4, states.size());
        assertEquals(flow.reviewer2Id, states.get(1).getList("auditStateUserList", NutMap.class).get(0).getString("userId"));
    }

    @Test
    public void doHandleRefusesATakenModuleAndEditReplacesTheStates() {
        Flow flow = new Flow();
        // Without an id the data is taken as a new type, so the taken module name is refused.
        assertEquals("模块名称已存在，换一个试试", flow.admin.result(TYPE + "doHandle", "data", "{moduleName:'" + flow.module + "'}").getString("msg"));
        // With the id, the same module name edits the type: the four states become two, the first
        // with both reviewers.
        flow.admin.call(TYPE + "doHandle", "data", "{id:" + flow.typeId + ",moduleName:'" + flow.module + "',sortNum:3,auditStateList:["
                + state(flow.start, "0", flow.reviewer1Id, flow.reviewer2Id) + "," + state(flow.start + 20, "3") + "]}");
        List<NutMap> states = flow.admin.rows(TYPE + "findOne", "module", flow.module);
        assertEquals(2, states.size());
        assertEquals(2, states.get(0).getList("auditStateUserList", NutMap.class).size());
        assertEquals(3, (int) dao.fetch(ActivityType.class, flow.typeId).getSortNum());
    }

    @Test
    public void deleteRemovesATypeButNotTheFirst() {
        Client admin = admin();
        String kept = R.UU16(), deleted = R.UU16();
        admin.call(TYPE + "doHandle", "data", "{moduleName:'" + kept + "'}");
        admin.call(TYPE + "doHandle", "data", "{moduleName:'" + deleted + "'}");
        // The type with id 1 is refused for deletion.
        assertEquals("此记录不可删除", admin.result(TYPE + "delete/1").getString("msg"));
        // The second new type is deleted by its id; the first one stays.
        admin.call(TYPE + "delete/" + dao.fetch(ActivityType.class, Cnd.where("moduleName", "=", deleted)).getId());
        List<String> modules = admin.rows(TYPE + "findAll").stream().map(type -> type.getString("moduleName")).toList();
        assertTrue(modules.contains(kept));
        assertFalse(modules.contains(deleted));
    }

    @Test
    public void typeSiteAndReviewActionsNeedTheirPagesPermission() {
        Client plain = plain();
        // Each of the seven paths, sent by a user without the pages' permission, is expected to
        // redirect with 302.
        assertEquals(List.of(302, 302, 302, 302, 302, 302, 302), List.of(TYPE + "doHandle", TYPE + "delete/2", TYPE + "findUserList", MANAGE + "doAdd",
                MANAGE + "doEdit", MANAGE + "doDelete", REVIEW + "doReview").stream().map(path -> plain.send(path).statusCode()).toList());
    }

    @Test
    public void findUserListFindsAUserByKeyword() {
        String loginname = R.UU16();
        // A random login name, so the keyword is expected to find this user first.
        user(loginname, "union", "unit");
        assertEquals(loginname, admin().rows(TYPE + "findUserList", "keyWords", loginname).get(0).getString("loginname"));
    }

    @Test
    public void stateIdsAreCheckedAgainstTheLargest() {
        Flow flow = new Flow();
        // max is the Flow's last state, start + 30. A free id above it comes back unchanged, while
        // the taken start is answered with max + 20 for stateIndex 2: e.g. with max 160, 165
        // returns 165 and 130 returns 180. Without stateId the answer is a parameter error.
        int max = flow.admin.result(TYPE + "findMaxStateId").getInt("data");
        assertEquals(flow.start + 30, max);
        assertEquals(max + 5, flow.admin.result(TYPE + "checkStateId", "stateId", max + 5, "stateIndex", 2).getInt("data"));
        assertEquals(max + 20, flow.admin.result(TYPE + "checkStateId", "stateId", flow.start, "stateIndex", 2).getInt("data"));
        assertEquals("参数错误", flow.admin.result(TYPE + "checkStateId", "stateIndex", 2).getString("msg"));
    }

    @Test
    public void siteIsAddedEditedFoundAndDeleted() {
        Client admin = admin();
        String name = R.UU16();
        // typeId 7 is set once; the edit sends only id and name, and the type is expected to stay
        // 7.
        admin.call(MANAGE + "doAdd", "data", "{name:'" + name + "',typeId:7,state:true}");
        String id = dao.fetch(ActivitySiteInfo.class, Cnd.where("name", "=", name)).getId();
        admin.call(MANAGE + "doEdit", "data", "{id:'" + id + "',name:'" + name + "2'}");
        NutMap site = admin.result(MANAGE + "findOneSite", "id", id).getAs("data", NutMap.class);
        assertEquals(name + "2", site.getString("name"));
        assertEquals(7, site.getInt("typeId"));
        admin.call(MANAGE + "doDelete", "id", id);
        // After deletion findOneSite answers with no data.
        assertEquals(null, admin.result(MANAGE + "findOneSite", "id", id).get("data"));
    }

    @Test
    public void sitePageFiltersByYearTypeAndNameAndSorts() {
        Client admin = admin();
        String name = R.UU16();
        // A random type, with the second site one above it, lets siteType pick out only the first
        // site.
        int type = R.random(100000, 900000);
        admin.call(MANAGE + "doAdd", "data", "{name:'" + name + "a',typeId:" + type + "}");
        admin.call(MANAGE + "doAdd", "data", "{name:'" + name + "b',typeId:" + (type + 1) + "}");
        // Common paging plus a name search on this run's random prefix.
        Object[] page = {"pageNumber", 1, "pageSize", 10, "searchName", "name", "searchKeyword", name};
        assertEquals(List.of(name + "a"), siteNames(admin, page, "siteType", type));
        // Both sites were created this year, so the current year keeps them; ascending and
        // descending name order flip the pair, and year 2000 matches none.
        assertEquals(List.of(name + "a", name + "b"), siteNames(admin, page, "year", LocalDate.now().getYear(), "pageOrderName", "name", "pageOrderBy", "ascending"));
        assertEquals(List.of(name + "b", name + "a"), siteNames(admin, page, "pageOrderName", "name", "pageOrderBy", "descending"));
        assertEquals(List.of(), siteNames(admin, page, "year", 2000));
    }

    static List<String> siteNames(Client client, Object[] page, Object... kv) {
        List<Object> all = new ArrayList<>(List.of(page));
        all.addAll(List.of(kv));
        return client.rows(MANAGE + "pageData", all.toArray()).stream().map(row -> row.getString("name")).toList();
    }

    @Test
    public void reservationIsOneRowPerDayInTheStartStateAndOnlyItsOwnerOrManagersSeeIt() {
        Flow flow = new Flow();
        Client applicant = new Client(flow.applicant, "pw");
        // One request covering two days gives two rows.
        flow.reserve(applicant, "08:00", "10:00", "2030-01-01", "2030-01-02");
        // The same slot again on 2030-01-02 is refused and nothing is stored for 2030-01-03
        // either, so three rows remain after the afternoon booking.
        assertEquals("您已预约该时间段！", flow.reserve(applicant, "08:00", "10:00", "2030-01-03", "2030-01-02").getString("msg"));
        flow.reserve(applicant, "14:00", "16:00", "2030-01-02");
        List<ActivitySiteReserve> rows = dao.query(ActivitySiteReserve.class, Cnd.where("site_id", "=", flow.siteId));
        assertEquals(3, rows.size());
        // Every row starts in the type's first state and belongs to the applicant.
        assertTrue(rows.stream().allMatch(row -> row.getReserve_state() == flow.start && flow.applicantId.equals(row.getReserve_person_id())));
        // One line per request, by start time descending: the afternoon request comes first.
        assertEquals(List.of("2030-01-02", "2030-01-01,2030-01-02"), flow.days(applicant, RESERVE, "pageOrderName", "start_time", "pageOrderBy", "descending"));
        // A reviewer who is not the owner sees nothing in the reservation list.
        assertEquals(List.of(), flow.days(new Client(flow.reviewer1, "pw"), RESERVE));
        String manager = R.UU16();
        user(manager, "union", flow.unit, "siteManage");
        // A same-unit user with siteManage sees both of the Flow's January 2030 requests.
        assertEquals(2, flow.days(new Client(manager, "pw"), RESERVE, "siteId", flow.siteId, "time", "2030-01").size());
    }

    @Test
    public void deleteRemovesEveryDayOfARequestAndRollBackNeedsAnAudit() {
        Flow flow = new Flow();
        Client applicant = new Client(flow.applicant, "pw");
        flow.reserve(applicant, "08:00", "10:00", "2030-02-01", "2030-02-02");
        flow.reserve(applicant, "08:00", "10:00", "2030-02-03");
        String first = flow.reserveId("2030-02-01");
        // Only the owner may delete.
        assertEquals("只能删除自己的预约", new Client(flow.reviewer1, "pw").result(RESERVE + "doDelete", "id", first, "op", 1).getString("msg"));
        // Rollback is refused until a reviewer has audited the request; one pass by reviewer1
        // makes it allowed.
        assertEquals(false, applicant.call(RESERVE + "isCanRollBack", "id", first));
        new Client(flow.reviewer1, "pw").call(REVIEW + "doReview", "id", first, "isPass", true);
        assertEquals(true, applicant.call(RESERVE + "isCanRollBack", "id", first));
        // op 2 on one day removes both days of its request, leaving only the 2030-02-03 request.
        applicant.call(RESERVE + "doDelete", "id", flow.reserveId("2030-02-02"), "op", 2);
        assertEquals(List.of("2030-02-03"), flow.days(applicant, RESERVE));
        // op 1 removes the single-day request, so no row remains for the site.
        applicant.call(RESERVE + "doDelete", "id", flow.reserveId("2030-02-03"), "op", 1);
        assertEquals(0, dao.count(ActivitySiteReserve.class, Cnd.where("site_id", "=", flow.siteId)));
    }

    @Test
    public void checkReserveCountsOverlapsAndFindUserGivesTheUnit() {
        Flow flow = new Flow();
        Client applicant = new Client(flow.applicant, "pw");
        flow.reserve(applicant, "08:00", "10:00", "2030-03-01");
        Object[] day = {"reserve_day", "2030-03-01", "site_id", flow.siteId};
        // Against the stored 08:00–10:00 slot: 09:00–11:00 overlaps (1), 10:30–11:00 does not (0),
        // 07:00–12:00 contains it (1).
        assertEquals(1, applicant.result(RESERVE + "checkReserve", day[0], day[1], day[2], day[3], "start_time", "09:00", "end_time", "11:00").getInt("data"));
        assertEquals(0, applicant.result(RESERVE + "checkReserve", day[0], day[1], day[2], day[3], "start_time", "10:30", "end_time", "11:00").getInt("data"));
        assertEquals(1, applicant.result(RESERVE + "checkReserve", day[0], day[1], day[2], day[3], "start_time", "07:00", "end_time", "12:00").getInt("data"));
        NutMap found = applicant.rows(RESERVE + "findUser", "keywords", flow.reviewer1).get(0);
        // The unit name is "单位" plus the unit id, as the Flow inserted it.
        assertEquals("单位" + flow.unit, found.getString("unit_name"));
    }

    @Test
    public void oneRequestPassesTwoReviewersAndAnotherIsRefused() {
        Flow flow = new Flow();
        Client applicant = new Client(flow.applicant, "pw"), reviewer1 = new Client(flow.reviewer1, "pw"), reviewer2 = new Client(flow.reviewer2, "pw");
        flow.reserve(applicant, "08:00", "10:00", "2031-03-01", "2031-03-02");
        flow.reserve(applicant, "14:00", "16:00", "2031-03-03");
        String passed = "2031-03-01,2031-03-02", refused = "2031-03-03";
        // Both requests wait at reviewer1's state; by reserve_day descending the single-day
        // 2031-03-03 comes first, and reviewer2 sees nothing yet.
        assertEquals(List.of(refused, passed), flow.days(reviewer1, REVIEW, "isAudit", false, "pageOrderName", "reserve_day", "pageOrderBy", "descending"));
        assertEquals(List.of(), flow.days(reviewer2, REVIEW));
        // reviewer2 may not act on a request still at reviewer1's state.
        assertEquals("不是此预约当前状态的审核人", reviewer2.result(REVIEW + "doReview", "id", flow.reserveId(refused), "isPass", false).getString("msg"));

        // Passing one day moves the whole request: reviewer2 later reviews it through the other
        // day, and every day ends with both audit entries.
        reviewer1.call(REVIEW + "doReview", "id", flow.reserveId("2031-03-02"), "isPass", true, "auditOpinion", "同意");
        reviewer1.call(REVIEW + "doReview", "id", flow.reserveId(refused), "isPass", false, "auditOpinion", "不行");
        assertEquals(List.of(), flow.days(reviewer1, REVIEW, "isAudit", false));
        assertEquals(List.of(passed, refused), flow.days(reviewer1, REVIEW, "isAudit", true));
        // Only the passed request reaches reviewer2.
        assertEquals(List.of(passed), flow.days(reviewer2, REVIEW, "isAudit", false));

        reviewer2.call(REVIEW + "doReview", "id", flow.reserveId("2031-03-01"), "isPass", true, "auditOpinion", "好");
        assertEquals(List.of(), flow.days(reviewer2, REVIEW, "isAudit", false));
        // Once audited, the request still shows for reviewer2 without the isAudit filter.
        assertEquals(List.of(passed), flow.days(reviewer2, REVIEW));
        // Filtered by month, reviewer1 sees both requests.
        assertEquals(List.of(passed, refused), flow.days(reviewer1, REVIEW, "month", "2031-03"));
        List<NutMap> mine = applicant.rows(RESERVE + "pageData", "pageNumber", 1, "pageSize", 10, "siteId", flow.siteId);
        // The passed request ends in start + 20, whose audit type is "3", and the refused one in
        // start + 30.
        assertEquals(List.of(flow.start + 20, flow.start + 30), mine.stream().map(row -> row.getInt("reserve_state")).toList());
        assertEquals("3", mine.get(0).getString("stateaudittype"));

        // Each day of the passed request holds the two audits.
        for (ActivitySiteReserve day : dao.query(ActivitySiteReserve.class, Cnd.where("sqid", "=", mine.get(0).getString("sqid")))) {
            assertEquals(2, day.getAuditList().size());
        }
        NutMap detail = applicant.result(RESERVE + "findOne", "id", flow.reserveId("2031-03-01")).getAs("data", NutMap.class);
        List<NutMap> history = detail.getList("auditlisttable", NutMap.class);
        // The history lists the reviewers in audit order; the second entry names the state it was
        // made in, following state()'s name pattern.
        assertEquals(List.of(flow.reviewer1, flow.reviewer2), history.stream().map(entry -> entry.getString("auditUserName")).toList());
        assertEquals("状态" + (flow.start + 10), history.get(1).getString("auditStateName"));
        assertEquals("审核通过", history.get(1).getString("auditListName"));
        // site_info holds the two days of the request.
        assertEquals(2, detail.getList("site_info", NutMap.class).size());

        NutMap site = applicant.rows(RESERVE + "findAllOpenSite", "time", "2031-03", "siteType", flow.typeId).get(0);
        // For March 2031 the site is expected with count 2 and with the Flow's unit name.
        assertEquals(2, site.getInt("count"));
        assertEquals("单位" + flow.unit, site.getString("unitname"));
        // The refused day has no reservation info; the passed day has one.
        assertEquals(List.of(), applicant.rows(RESERVE + "findReserveInfo", "siteId", flow.siteId, "day", refused));
        assertEquals(1, applicant.rows(RESERVE + "findReserveInfo", "siteId", flow.siteId, "day", "2031-03-02").size());
    }

    @Test
    public void recordShowsGh10OnlyItsOwnUnit() {
        Flow flow = new Flow();
        String other = R.UU16(), recorder = R.UU16();
        // other belongs to a different unit; recorder has role gh10 in the Flow's unit.
        user(other, "union", "elsewhere");
        user(recorder, "union", flow.unit, "gh10");
        flow.reserve(new Client(flow.applicant, "pw"), "08:00", "10:00", "2030-05-01");
        flow.reserve(new Client(other, "pw"), "08:00", "10:00", "2030-05-02");
        // The gh10 user sees only the booking made from their own unit.
        assertEquals(List.of("2030-05-01"), flow.days(new Client(recorder, "pw"), "/platform/activity/site/record/"));
        // admin sees both bookings, latest day first, under month and keyword filters.
        assertEquals(List.of("2030-05-02", "2030-05-01"), flow.days(flow.admin, "/platform/activity/site/record/", "month", "2030-05",
                "searchName", "reserve_day", "searchKeyword", "2030-05", "pageOrderName", "reserve_day", "pageOrderBy", "descending"));
    }
}
