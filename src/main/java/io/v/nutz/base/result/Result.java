/*
 * Adds nothing to the wizzer Result; only its package differs.
 */
package io.v.nutz.base.result;

/**
 * 与 cn.wizzer.framework.base.Result 同一实现
 */
public class Result extends cn.wizzer.framework.base.Result {

    private static final long serialVersionUID = 1L;
}
