/*
 * Turns a JSON array of column filters into a Nutz SqlExpressionGroup on the given table alias.
 * Each filter is checked against an identifier pattern and an operator whitelist before it joins
 * the group.
 */
package io.v.nutz.activity.models;

import java.util.Set;

import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * 参加人员的字段筛选条件, 如 [{"column":"member","op":"=","value":"1","type":"int"}],
 * column 为 sys_user 的列名, type 为该列的 DATA_TYPE(数值类型的值须为数字)
 */
public class ActivityUserCnd {

    /**
     * Allowed operators. Any other op string is rejected rather than placed into the SQL.
     */
    private static final Set<String> OPS = Set.of("=", "!=", ">", ">=", "<", "<=", "like");

    /**
     * Column types whose value is converted to a number before binding.
     */
    private static final Set<String> NUMBER_TYPES = Set.of("int", "tinyint", "smallint", "bigint", "decimal", "double", "float");

    /**
     * 条件之间为 AND; 反向选择时整组取反
     */
    public static SqlExpressionGroup formatSql(String alias, String activityUserCnd, boolean reverseSelection) throws Exception {
        SqlExpressionGroup group = new SqlExpressionGroup();
        // Returns before setNot, so a blank filter gives an empty group that is not negated even
        // when reverseSelection is true.
        if (Strings.isBlank(activityUserCnd)) {
            return group;
        }
        for (NutMap cnd : Json.fromJsonAsList(NutMap.class, activityUserCnd)) {
            String column = cnd.getString("column");
            // A missing op defaults to equality.
            String op = cnd.getString("op", "=");
            String value = cnd.getString("value");
            // The column name is joined into the SQL text, so it must be a plain identifier. For
            // example, "member" passes, while "a.b" or "x;y" throws.
            if (column == null || !column.matches("[A-Za-z_][A-Za-z0-9_]*") || !OPS.contains(op)) {
                throw new IllegalArgumentException("筛选条件错误: " + column + " " + op);
            }
            if ("like".equals(op)) {
                group.andLike(alias + "." + column, value);
            } else if (NUMBER_TYPES.contains(cnd.getString("type", ""))) {
                // Double.valueOf throws for a non-numeric or null value. For example, the filter
                // {"column":"member","op":"=","value":"1","type":"int"} adds alias.member = 1.0.
                group.and(alias + "." + column, op, Double.valueOf(value));
            } else {
                group.and(alias + "." + column, op, value);
            }
        }
        // Negates the whole AND group, so for example a = 1 AND b = 2 becomes NOT (a = 1 AND b =
        // 2).
        group.setNot(reverseSelection);
        return group;
    }
}
