/*
 * Lets callers build a Cnd with new or create(), and add conditions that are skipped when the
 * value is empty.
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;

/**
 * Cnd扩展: 可直接new, 值为空时不追加条件
 */
public class CndPlus extends Cnd {

    private static final long serialVersionUID = 1L;

    public CndPlus() {
        super();
    }

    public static CndPlus create() {
        return new CndPlus();
    }

    /**
     * 值为null、空串、空数组或空集合时跳过该条件
     */
    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        // andEX does the skipping; returning this keeps chained calls typed as CndPlus.
        andEX(name, op, value);
        return this;
    }
}
