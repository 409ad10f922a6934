/*
 * Declares join, taking a Class of J and returning an IKeyInject step.
 */
package com.ly.mybatis.mapperservice.service.join.inject.interfaces;

public interface IJoinInject<V, F, J> {

    IKeyInject<V, J, F, J, F> join(Class<J> table);
}
