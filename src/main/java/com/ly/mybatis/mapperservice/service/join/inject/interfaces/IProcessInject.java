/*
 * Declares process, which takes a Collection of V and returns nothing.
 */
package com.ly.mybatis.mapperservice.service.join.inject.interfaces;

import java.util.Collection;

public interface IProcessInject<V> {
    void process(Collection<V> values);
}
