/*
 * Offers a typed, staged builder over a chain of Inject levels and runs that chain against a
 * collection of source objects. The inner From, Join, Key, On and Set views share the outer
 * builder field. Each call forwards its step to the Inject being configured and returns the view
 * for the next stage, using unchecked casts to move the generic parameters along. subJoin descends
 * to a new child level, and join(Class) adds a sibling branch to the parent of the latest child.
 * process runs the root level, then walks the sub chain level by level, running each parent's
 * sibling branches on the same input.
 */
package com.ly.mybatis.mapperservice.service.join.inject;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IFromInject;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IJoinInject;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IKeyInject;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IOnInject;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IProcessInject;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.ISetInject;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;

import lombok.extern.slf4j.Slf4j;

/**
 * 自动注入某个集合
 *
 * @param <V>  源类型
 * @param <OJ> 原始join类型
 * @param <F>  来源类型
 * @param <J>  来源集合元素类型(on的类)
 * @param <K>  key对应的参数类型
 * @param <O>  on对应的参数类型
 * @param <S>  set对应的参数
 */
@Slf4j
public class InjectJoin<V, OJ, F, J, K, O, S> implements IProcessInject<V> {

    /**
     * Stage views; as inner instances, every call they make changes this object's builder and
     * last.
     */
    private InjectJoin<V, OJ, F, J, K, O, S>.From from = new From();
    private InjectJoin<V, OJ, F, J, K, O, S>.Join join = new Join();
    private InjectJoin<V, OJ, F, J, K, O, S>.Key key = new Key();
    private InjectJoin<V, OJ, F, J, K, O, S>.On on = new On();
    private InjectJoin<V, OJ, F, J, K, O, S>.Set set = new Set();

    /**
     * 初始化注入
     *
     * @param from 来源类
     * @param join join
     * @return 注入
     */
    public static <F, J> IKeyInject<F, J, F, J, F> create(Class<F> from, Class<J> join) {
        InjectJoin<F, J, F, J, F, J, J> injectJoin = new InjectJoin<>();
        return injectJoin.from.from(from).join(join);
    }

    class From implements IFromInject<V, F, J> {

        @Override
        public IJoinInject<V, F, J> from(Class<F> from) {
            // Inject setters return the same instance, so reassigning builder keeps it on the
            // level being configured.
            builder = builder.from(from);
            return join;
        }
    }

    class Join implements IJoinInject<V, F, J> {

        @Override
        public IKeyInject<V, J, F, J, F> join(Class<J> join) {
            builder = builder.join(join);
            // The unchecked cast only changes the view's generic type; the object is the shared
            // Key view.
            return (IKeyInject<V, J, F, J, F>) key;
        }
    }

    class Key implements IKeyInject<V, OJ, F, J, K> {

        @Override
        public IKeyInject<V, OJ, F, J, K> filter(Predicate<? super K> predicate) {
            // Key steps act on the models' join values, which are the sources at the root and the
            // rows matched by the parent at deeper levels.
            builder = builder.key((Consumer<MapStream>) s -> s.filter(predicate));
            return this;
        }

        @Override
        public <R> IKeyInject<V, OJ, F, J, R> map(Function<? super K, ? extends R> mapper) {
            // Later key steps see the mapped value, so the returned view rebinds K to R.
            builder = builder.key((Consumer<MapStream>) s -> s.map(mapper));
            return (IKeyInject<V, OJ, F, J, R>) this;
        }

        @Override
        public <R> IKeyInject<V, OJ, F, J, R> flatMap(Function<? super K, ? extends Collection<? extends R>> mapper) {
            builder = builder.key((Consumer<MapStream>) s -> s.flatMap(mapper));
            return (IKeyInject<V, OJ, F, J, R>) this;
        }

        @Override
        public IOnInject<V, OJ, F, J, K, J> on() {
            // The on stage starts with O equal to J, the row type fetched for this level.
            return (IOnInject<V, OJ, F, J, K, J>) on;
        }
    }

    class On implements IOnInject<V, OJ, F, J, K, O> {

        @Override
        public IProcessInject<V> build() {
            return InjectJoin.this;
        }

        @Override
        public IOnInject<V, OJ, F, J, K, O> filter(Predicate<? super O> predicate) {
            builder = builder.on((Consumer<MapStream>) s -> s.filter(predicate));
            return this;
        }

        @Override
        public <R> IOnInject<V, OJ, F, J, K, R> map(Function<? super O, ? extends R> mapper) {
            builder = builder.on((Consumer<MapStream>) s -> s.map(mapper));
            return (IOnInject<V, OJ, F, J, K, R>) this;
        }

        @Override
        public <R> IOnInject<V, OJ, F, J, K, R> mapColumn(SFunction<? super O, ? extends R> mapper) {
            // Maps on values with the getter and also derives the query column from it, so the IN
            // query and the in-memory match use the same property.
            builder = builder.on((Consumer<MapStream>) s -> s.map(mapper)).column(MyBatisTableUtil.getColumnBySFunction(mapper));
            return (IOnInject<V, OJ, F, J, K, R>) this;
        }

        @Override
        public <R> IOnInject<V, OJ, F, J, K, R> flatMap(Function<? super O, ? extends Collection<? extends R>> mapper) {
            builder = builder.on((Consumer<MapStream>) s -> s.flatMap(mapper));
            return (IOnInject<V, OJ, F, J, K, R>) this;
        }

        @Override
        public <R> IOnInject<V, OJ, F, J, K, O> column(SFunction<R, ?> column) {
            // Sets only the query column; the on values are left as they are.
            builder = builder.column(MyBatisTableUtil.getColumnBySFunction(column));
            return this;
        }

        @Override
        public IOnInject<V, OJ, F, J, K, O> column(String column) {
            builder = builder.column(column);
            return this;
        }

        @Override
        public ISetInject<V, OJ, F, J, J> search(Function<List<K>, ? extends Collection<J>> search) {
            // A custom search replaces the database query and receives the distinct key list.
            builder = builder.search(search);
            return (ISetInject<V, OJ, F, J, J>) set;
        }

        @Override
        public ISetInject<V, OJ, F, J, J> set() {
            return (ISetInject<V, OJ, F, J, J>) set;
        }

        /**
         * Delegates to the outer method, so levels and branches are wired the same way from the on
         * and set stages.
         */
        @Override
        public <R> IKeyInject<V, R, OJ, R, OJ> subJoin(Class<R> join) {
            return InjectJoin.this.subJoin(join);
        }

        @Override
        public <R> IKeyInject<V, OJ, F, R, F> join(Class<R> join) {
            return InjectJoin.this.join(join);
        }
    }

    class Set implements ISetInject<V, OJ, F, J, S> {

        @Override
        public IProcessInject<V> build() {
            return InjectJoin.this;
        }

        @Override
        public <R> IKeyInject<V, OJ, F, R, F> join(Class<R> join) {
            return InjectJoin.this.join(join);
        }

        @Override
        public ISetInject<V, OJ, F, J, S> filter(Predicate<? super S> predicate) {
            builder = builder.set((Consumer<InjectStream>) s -> s.filter(predicate));
            return this;
        }

        @Override
        public <R> ISetInject<V, OJ, F, J, R> map(Function<? super S, ? extends R> mapper) {
            builder = builder.set((Consumer<InjectStream>) s -> s.map(mapper));
            return (ISetInject<V, OJ, F, J, R>) this;
        }

        @Override
        public <R> ISetInject<V, OJ, F, J, R> flatMap(Function<? super S, ? extends Collection<? extends R>> mapper) {
            builder = builder.set((Consumer<InjectStream>) s -> s.flatMap(mapper));
            return (ISetInject<V, OJ, F, J, R>) this;
        }

        @Override
        public <R> ISetInject<V, OJ, F, J, R> collect(Collector<? super S, ?, ? extends R> collector) {
            builder = builder.set((Consumer<InjectStream>) s -> s.collect(collector));
            return (ISetInject<V, OJ, F, J, R>) this;
        }

        @Override
        public ISetInject<V, OJ, F, J, S> set(BiConsumer<? super V, ? extends S> set) {
            builder = builder.set((Consumer<InjectStream>) s -> s.set(set));
            return this;
        }

        @Override
        public <R> IKeyInject<V, R, OJ, R, OJ> subJoin(Class<R> join) {
            return InjectJoin.this.subJoin(join);
        }
    }

    /**
     * Level currently receiving configuration; the stage views reassign it as levels are added.
     */
    private Inject builder = new Inject();
    /**
     * First level, kept for process because builder moves on.
     */
    private final Inject root = builder;

    /**
     * Parent of the most recently added sub level; null until the first subJoin.
     */
    private Inject last;

    /**
     * The first call descends from root, and later calls descend from last.sub, the latest
     * main-chain level, so a subJoin issued after join(Class) continues the main chain, not the
     * sibling. Example: subJoin(A) gives root to A with last = root, then subJoin(B) gives A to B
     * with last = A.
     */
    protected <R> IKeyInject<V, R, OJ, R, OJ> subJoin(Class<R> join) {
        if (last != null) {
            builder = last.sub;
        }
        last = builder;
        //noinspection unchecked
        builder = (Inject) builder.sub().join(join);
        return (IKeyInject<V, R, OJ, R, OJ>) key;
    }

    /**
     * Adds a sibling under last, so the branch receives the same models as last's sub level; last
     * is dereferenced directly, so a subJoin has to come first.
     */
    protected <R> IKeyInject<V, OJ, F, R, F> join(Class<R> join) {
        //noinspection unchecked
        builder = (Inject) last.next().join(join);
        return (IKeyInject<V, OJ, F, R, F>) key;
    }

    @Override
    public void process(Collection<V> vs) {
        if (vs == null || vs.isEmpty()) {
            return;
        }
        // Each source starts as its own source, from and join, so root key steps act on the source
        // objects.
        List<Model> models = Model.of(vs);
        Inject current = root;
        if (current == null) {
            return;
        }
        // An empty root result means no source matched, and the deeper levels are skipped.
        models = root.process(models);
        if (models.isEmpty()) {
            // Logs a caller stack frame to show where the empty join was started.
            log.warn("empty results:{}", ExceptionUtil.getStackElement(3).toString());
            return;
        }
        // Only the main sub chain is walked; a sibling branch runs its own single level, and its
        // sub and next lists are not followed.
        while (current.sub != null) {
            List<Model> subModels = current.sub.process(models);
            // Branches get models, the parent's output, which is also the sub level's input.
            for (Object o : current.next) {
                Inject n = (Inject) o;
                n.process(models);
            }
            // An empty sub level stops the run here, after this level's branches ran.
            if (subModels.isEmpty()) {
                log.warn("empty results:{}", ExceptionUtil.getStackElement(3).toString());
                return;
            }
            // The next level starts from the rows matched here, since subModels carry them as
            // join.
            models = subModels;
            current = current.sub;
        }
    }
}
