/*
 * Chain step whose last type parameter K is the current element type: filter keeps K, map and
 * flatMap change it to R, and on moves to IOnInject.
 */
package com.ly.mybatis.mapperservice.service.join.inject.interfaces;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;

public interface IKeyInject<V, OJ, F, J, K> {

    IKeyInject<V, OJ, F, J, K> filter(Predicate<? super K> predicate);

    <R> IKeyInject<V, OJ, F, J, R> map(Function<? super K, ? extends R> mapper);

    <R> IKeyInject<V, OJ, F, J, R> flatMap(Function<? super K, ? extends Collection<? extends R>> mapper);

    IOnInject<V, OJ, F, J, K, J> on();
}
