/*
 * Returns the current time, as a new Date on each call.
 */
package io.v.nutz.base.utils;

import java.util.Date;

public class DateUtil {

    /**
     * 当前时间
     */
    public static Date getDate() {
        return new Date();
    }
}
