/*
 * Checks every activity page route. Each page must answer 200 and show its title in an h2. Each
 * form action or fetch("...") URL in its HTML must resolve to a registered action. The lookup
 * reads the URL mapping tree in this JVM by reflection and matches paths directly, without sending
 * requests.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.nutz.lang.Mirror;
import org.nutz.mvc.ActionContext;
import org.nutz.mvc.Mvcs;
import org.nutz.mvc.UrlMapping;
import org.nutz.mvc.impl.MappingNode;

public class ViewsTest extends AppTest {

    /** 各页面路由(/platform/activity/ 之后) = 标题 */
    private static final String[] PAGES = {
            "basic/event=活动项目管理",
            "basic/user=活动人员管理",
            "basic/unit=活动单位管理",
            "basic/basic/settings=活动基础设置管理",
            "basic/scope=参加人员管理",
            "site/reserve=场地预约",
            "site/review=场地预约审核",
            "site/mange=场地管理",
            "site/record=场地使用记录",
            "site/type=审核流程设置",
            "audit/union=工会活动审核",
            "audit/club=俱乐部活动审核",
            "apply/union=工会活动申请",
            "apply/club=俱乐部活动申请",
            "apply/school=学校活动申请",
            "info/mange/union=工会活动管理",
            "info/mange/club=俱乐部活动管理",
            "info/mange/school=学校活动管理",
            "plan/union=工会年度计划",
            "plan/addUnionPlan=新增工会年度计划",
            "plan/club=俱乐部年度计划",
            "plan/addClubPlan=新增俱乐部年度计划",
            "plan/school=学校年度计划",
            "plan/addSchoolPlan=新增学校年度计划",
            "yearSummary/union=工会年度总结",
            "yearSummary/addUnionSummary=新增工会年度总结",
            "yearSummary/club=俱乐部年度总结",
            "yearSummary/addClubSummary=新增俱乐部年度总结",
            "yearSummary/school=学校年度总结",
            "yearSummary/addSchoolSummary=新增学校年度总结",
            "calendar=活动日历",
            "school/plan=活动计划",
            "review=报名审核",
            "remind=报名提醒",
            "school/grades=成绩分配",
            "results/input=成绩录入",
            "prize/list=获奖统计",
            "school/info/mange=竞赛信息管理",
            "reading=查阅竞赛报名",
            "score/statistics=积分统计"
    };

    /** 每页打开并有其标题; 页上每个表单的提交地址和脚本请求的地址都有对应的 action(不会 404) */
    @Test
    public void everyPageOpensWithItsTitleAndItsFormsReachActions() {
        Client admin = admin();
        // Mvcs.ctx() reaches the app's MVC config because the app runs in the same JVM as the
        // test.
        UrlMapping mapping = Mvcs.ctx().getDefaultNutConfig().getUrlMapping();
        // root is not public, so Mirror reads the field; the lookup then needs no HTTP round trip.
        MappingNode<?> actions = (MappingNode<?>) Mirror.me(mapping).getValue(mapping, "root");
        int checked = 0;
        for (String page : PAGES) {
            // Splitting on = gives the route and then the title, e.g. site/reserve and 场地预约.
            String[] routeTitle = page.split("=");
            HttpResponse<byte[]> response = admin.send("/platform/activity/" + routeTitle[0]);
            // The route is the assertion message, so a failure names the page.
            assertEquals(routeTitle[0], 200, response.statusCode());
            String html = new String(response.body(), StandardCharsets.UTF_8);
            assertTrue(routeTitle[0], html.contains("<h2>" + routeTitle[1] + "</h2>"));
            // Captures the path after action=" or fetch(" up to the closing quote; only paths that
            // start with / match.
            Matcher url = Pattern.compile("(?:action=\"|fetch\\(\")(/[^\"]+)").matcher(html);
            while (url.find()) {
                // A trailing slash is replaced with /1, so a path the page completes with an id,
                // e.g. /x/del/, is looked up as /x/del/1.
                assertNotNull(url.group(1), actions.get(new ActionContext(), url.group(1).replaceAll("/$", "/1")));
                checked++;
            }
        }
        // Makes the test fail if the regex finds almost nothing, instead of the loop passing with
        // no checks.
        assertTrue(checked > 150);
    }
}
