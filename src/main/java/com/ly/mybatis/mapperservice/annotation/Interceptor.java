package com.ly.mybatis.mapperservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean whose public methods intercept the entity type in value(). A method takes part by
 * its name: a before or post prefix followed by a name holding the operation's pattern (any
 * case), or the inject prefix followed by a name holding the inject pattern. The order arrays
 * list method names to run first, in that order.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Interceptor {
    Class<?> value();

    boolean insert() default true;

    boolean update() default true;

    boolean delete() default true;

    boolean wrapper() default true;

    boolean inject() default true;

    String beforePrefix() default "before";

    String postPrefix() default "post";

    String injectPrefix() default "inject";

    String insertPattern() default "insert";

    String updatePattern() default "update";

    String deletePattern() default "delete";

    String wrapperPattern() default "wrapper";

    String injectPattern() default "";

    String[] insertOrder() default {};

    String[] updateOrder() default {};

    String[] deleteOrder() default {};

    String[] wrapperOrder() default {};

    String[] injectOrder() default {};
}
