/*
 * Declares build, which turns a chain into an IProcessInject over V.
 */
package com.ly.mybatis.mapperservice.service.join.inject.interfaces;

public interface IBuildInject<V> {
    IProcessInject<V> build();
}
