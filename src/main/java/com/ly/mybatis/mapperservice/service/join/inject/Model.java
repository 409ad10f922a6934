/*
 * Carries one value through the join pipeline in three slots: source is the object setters
 * receive, from is the object whose identity groups results, and join is the working value that
 * steps rewrite. Each setter also records that slot's identity hash, and copy builds a fresh model
 * so join can change without touching shared instances.
 */
package com.ly.mybatis.mapperservice.service.join.inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Model {

    private Object source;
    private Object from;
    private Object join;

    private Integer sourceId;
    private Integer fromId;
    private Integer joinId;

    public static <T> List<Model> of(Collection<T> ts) {
        // Every element starts with all three slots pointing at itself.
        return ts.parallelStream().map(t -> new Model()
                .source(t)
                .from(t)
                .join(t)
        ).collect(Collectors.toList());
    }

    /**
     * Pairs each model in merge with every model in by whose join is equal to its join; the paired
     * copy takes the partner's from as its new join. A model with no partner is dropped, and one
     * with two partners appears twice.
     */
    public static List<Model> merge(Collection<Model> merge, Collection<Model> by) {
        Map<Object, List<Model>> resultMap = by
                .parallelStream()
                .collect(Collectors.groupingBy(Model::join));

        return merge.parallelStream().flatMap(m -> {
            try {
                return resultMap
                        .getOrDefault(m.join, new ArrayList<>())
                        .parallelStream()
                        .map(model -> m
                                .copy()
                                .join(model.from))
                        ;
            } catch (Exception e) {
                e.printStackTrace();
                return Stream.empty();
            }
        }).collect(Collectors.toList());
    }

    public Model source(Object source) {
        this.source = source;
        // The id follows object identity, not equals, and is null for a null value.
        this.sourceId = Optional.ofNullable(source).map(System::identityHashCode).orElse(null);
        return this;
    }

    public Model from(Object from) {
        this.from = from;
        this.fromId = Optional.ofNullable(from).map(System::identityHashCode).orElse(null);
        return this;
    }

    public Model join(Object join) {
        this.join = join;
        this.joinId = Optional.ofNullable(join).map(System::identityHashCode).orElse(null);
        return this;
    }

    public <T> T from() {
        return (T) from;
    }

    public <T> T join() {
        return (T) join;
    }

    public <T> T source() {
        return (T) source;
    }

    public Integer sourceId() {
        return sourceId;
    }

    public Integer fromId() {
        return fromId;
    }

    public Integer joinId() {
        return joinId;
    }

    /**
     * Copies references only; the three objects are shared with the original.
     */
    public Model copy() {
        return new Model()
                .source(source)
                .from(from)
                .join(join);
    }
}
