/*
 * Declares from, taking a Class of F and returning an IJoinInject step.
 */
package com.ly.mybatis.mapperservice.service.join.inject.interfaces;

public interface IFromInject<V, F, J> {
    IJoinInject<V, F, J> from(Class<F> table);
}
