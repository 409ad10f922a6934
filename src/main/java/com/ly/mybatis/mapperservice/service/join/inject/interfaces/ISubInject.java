/*
 * Declares subJoin and join, each taking a Class and returning an IKeyInject.
 */
package com.ly.mybatis.mapperservice.service.join.inject.interfaces;

public interface ISubInject<V, F, J> {

    <R> IKeyInject<V, R, J, R, J> subJoin(Class<R> subTable);

    <R> IKeyInject<V, J, F, R, F> join(Class<R> subTable);
}
