/*
 * Stand-in for Nutz's org.nutz.mvc.annotation.Param (stubs/, see README): no Nutz release has the
 * `required` element that the controllers use (`@Param(value = "x", required = false)`). This copy of
 * the annotation keeps every element Nutz MVC reads and adds `required`. Nutz binds an absent request
 * parameter as null, so every parameter is optional, which is what required = false states.
 * It is compiled ahead of the Nutz jar (build-helper in pom.xml), so it takes the jar's place.
 */
package org.nutz.mvc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Documented
public @interface Param {

    /** 请求参数名 */
    String value();

    /** 日期格式 */
    String dfmt() default "";

    /** 默认值 */
    String df() default "//NOT EXIST IN//";

    String locale() default "";

    /** 字符串参数绑定到数组时是否按逗号拆分 */
    boolean array_auto_split() default true;

    /** 是否必填; Nutz 对缺省参数绑定 null, 即均为非必填 */
    boolean required() default false;
}
