package com.ly.mybatis.mapperservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on an entity: the properties that make a row's key, and the classes that reads return
 * and writes and queries take. void.class means not named.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Relation {
    /**
     * Property names of the row key; empty means the primary key.
     */
    String[] indexes() default {};

    /**
     * The dto a read returns; the entity itself when not named.
     */
    Class<?> dto() default void.class;

    Class<?>[] vos() default {};

    Class<?> form() default void.class;

    Class<?> conditionForm() default void.class;
}
