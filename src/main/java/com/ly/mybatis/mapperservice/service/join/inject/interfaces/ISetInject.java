/*
 * Chain step over element type S that also extends ISubInject and IBuildInject. filter keeps S,
 * while map, flatMap and collect change it to R. set takes a BiConsumer of V and S and keeps the
 * step's types.
 */
package com.ly.mybatis.mapperservice.service.join.inject.interfaces;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;

public interface ISetInject<V, OJ, F, J, S> extends ISubInject<V, F, OJ>, IBuildInject<V> {

    ISetInject<V, OJ, F, J, S> filter(Predicate<? super S> predicate);

    <R> ISetInject<V, OJ, F, J, R> map(Function<? super S, ? extends R> mapper);

    <R> ISetInject<V, OJ, F, J, R> flatMap(Function<? super S, ? extends Collection<? extends R>> mapper);

    <R> ISetInject<V, OJ, F, J, R> collect(Collector<? super S, ?, ? extends R> collector);

    ISetInject<V, OJ, F, J, S> set(BiConsumer<? super V, ? extends S> setter);
}
