/*
 * Chain step that also extends ISubInject and IBuildInject, so it can branch or build. filter,
 * map, mapColumn and flatMap act on element type O, and the column overloads keep O. search gets a
 * function from a List of K to a Collection of J, and both search and set continue as ISetInject
 * over J.
 */
package com.ly.mybatis.mapperservice.service.join.inject.interfaces;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public interface IOnInject<V, OJ, F, J, K, O> extends ISubInject<V, F, OJ>, IBuildInject<V> {
    IOnInject<V, OJ, F, J, K, O> filter(Predicate<? super O> predicate);

    <R> IOnInject<V, OJ, F, J, K, R> map(Function<? super O, ? extends R> mapper);

    <R> IOnInject<V, OJ, F, J, K, R> mapColumn(SFunction<? super O, ? extends R> mapper);

    <R> IOnInject<V, OJ, F, J, K, R> flatMap(Function<? super O, ? extends Collection<? extends R>> mapper);

    <R> IOnInject<V, OJ, F, J, K, O> column(SFunction<R, ?> column);

    IOnInject<V, OJ, F, J, K, O> column(String column);

    ISetInject<V, OJ, F, J, J> search(Function<List<K>, ? extends Collection<J>> searcher);

    ISetInject<V, OJ, F, J, J> set();
}
