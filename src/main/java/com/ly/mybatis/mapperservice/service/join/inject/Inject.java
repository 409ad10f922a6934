/*
 * Runs one level of an in-memory join. Incoming models are reduced to distinct key values, and
 * matching rows of the join class are fetched by a MyBatis-Plus IN query on column or by a custom
 * search function. Each model is then paired with every row whose on value equals its key. The
 * paired models feed the optional set pipeline and are returned, so a caller can hand them to the
 * levels made by sub() and next().
 */
package com.ly.mybatis.mapperservice.service.join.inject;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * 注入
 *
 * @param <V1> v1
 * @param <V2> v2
 */
@Slf4j
public class Inject<V1, V2> {

    protected Class<V1> from;
    protected Class<V2> join;
    /**
     * Pipeline that derives each incoming model's key value in join; process uses it without a
     * null check, so it has to be configured first.
     */
    protected MapStream key;
    /**
     * Pipeline that derives each fetched row's match value; like key, it is used unconditionally.
     */
    protected MapStream on;
    protected String column;
    protected Function<? extends Collection<?>, ? extends Collection<V2>> search;
    protected InjectStream set;

    protected Inject<V2, ?> sub;
    protected List<Inject<V2, ?>> next = new ArrayList<>();

    public Inject<V1, V2> from(Class<V1> from) {
        this.from = from;
        return this;
    }

    public Inject<V1, V2> join(Class<V2> join) {
        this.join = join;
        return this;
    }

    /**
     * The pipeline is created on first use, so repeated calls append steps to one queue instead of
     * replacing it.
     */
    public Inject<V1, V2> key(Consumer<MapStream> key) {
        if (this.key == null) {
            this.key = new MapStream();
        }
        key.accept(this.key);
        return this;
    }

    public Inject<V1, V2> on(Consumer<MapStream> on) {
        if (this.on == null) {
            this.on = new MapStream();
        }
        on.accept(this.on);
        return this;
    }

    public Inject<V1, V2> column(String column) {
        this.column = column;
        return this;
    }

    public <S extends Collection<?>, O extends Collection<V2>> Inject<V1, V2> search(Function<S, O> search) {
        this.search = search;
        return this;
    }

    public Inject<V1, V2> set(Consumer<InjectStream> set) {
        if (this.set == null) {
            this.set = new InjectStream();
        }
        set.accept(this.set);
        return this;
    }

    /**
     * The child's from is this level's join class as it is at call time, so join(...) must be set
     * first; a second call replaces the stored sub.
     */
    public <V3> Inject<V2, V3> sub() {
        Inject<V2, V3> sub = new Inject<>();
        sub.from(join);
        this.sub = sub;
        return sub;
    }

    public <V3> Inject<V2, V3> next() {
        Inject<V2, V3> sub = new Inject<>();
        sub.from(join);
        this.next.add(sub);
        return sub;
    }

    /**
     * Example: two models with key values 1 and 2 give ids [1, 2]; rows whose on values are 1 and
     * 2 come back, and merge yields two models whose join is the matching row while source stays
     * the original object.
     */
    public List<Model> process(List<Model> models) {
        List<Model> ms = key.construct(models);
        if (ms.isEmpty()) {
            return new ArrayList<>();
        }
        // Null keys are dropped and duplicates removed, so the IN list holds each value once.
        Collection<Object> ids = ms
                .parallelStream()
                .map(Model::join)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        log.debug("get from keys: {}", ids);
        List<Model> r;
        if (ids.isEmpty()) {
            r = new ArrayList<>();
        } else if (search == null) {
            QueryWrapper wrapper = new QueryWrapper<>();
            wrapper.in(column, ids);
            log.debug("search is null, search database, join class: {}, target sql: {}", join.getSimpleName(),
                      wrapper.getTargetSql());
            // On failure the error is logged and getOrDefault supplies a new list, so the level
            // goes on with no matches.
            Result<List<Object>> result = MPSUtil.list(join, wrapper, true);
            if (!result.isSuccess()) {
                log.error("search database error: {}", result.getMessage());
            }
            r = Model.of(result.getOrDefault(ArrayList::new));
        } else {
            log.debug("search is not null, custom search");
            // A throwing search or a null result, which makes Model.of throw inside the try,
            // leaves this level with no rows.
            try {
                r = Model.of((Collection) ((Function) search).apply(ids));
            } catch (Exception e) {
                e.printStackTrace();
                r = new ArrayList<>();
            }
            if (r == null) {
                r = new ArrayList<>();
            }
        }
        log.debug("search results size: {}", r.size());
        // Fetched rows keep themselves as from while on rewrites join to their match value, which
        // merge compares with the keys.
        r = on.construct(r);
        ms = Model.merge(ms, r);
        log.debug("merge results size: {}", ms.size());
        if (ms.isEmpty()) {
            return ms;
        }
        // Set works on copies, so the returned models are the merged ones, whatever set does to
        // the sources.
        if (this.set != null) {
            this.set.process(ms);
        }
        return ms;
    }

}
