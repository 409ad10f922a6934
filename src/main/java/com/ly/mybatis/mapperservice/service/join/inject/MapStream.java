/*
 * Records filter, map and flatMap steps and applies them to copies of models' join values,
 * returning the resulting list. Inject uses one instance to turn incoming models into key values
 * and another to turn fetched rows into match values. Each step acts on join only and leaves
 * source and from as they were. A failing step prints its stack trace and drops or keeps the model
 * instead of stopping the run.
 */
package com.ly.mybatis.mapperservice.service.join.inject;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 注入流
 */
public class MapStream {

    private final Queue<Operation> queue = new LinkedList<>();

    public <T> MapStream filter(Predicate<? super T> predicate) {
        queue.add(Operation.of(1, predicate));
        return this;
    }

    public <T, R> MapStream map(Function<? super T, ? extends R> mapper) {
        queue.add(Operation.of(2, mapper));
        return this;
    }

    public <T, R> MapStream flatMap(Function<? super T, ? extends Collection<? extends R>> mapper) {
        queue.add(Operation.of(3, mapper));
        return this;
    }

    /**
     * Works on copies, so map steps, which rewrite join in place, never change the caller's
     * models.
     */
    public List<Model> construct(Collection<Model> models) {
        Stream<Model> s = models.parallelStream().map(Model::copy);

        for (Operation operation : queue) {
            switch (operation.getType()) {
                case 1:
                    s = s.filter(m -> {
                        try {
                            // A throwing predicate drops the model.
                            return ((Predicate) operation.getOperation()).test(m.join());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    });
                    break;
                case 2:
                    s = s.peek(m -> {
                        try {
                            m.join(((Function) operation.getOperation()).apply(m.join()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    break;
                // Any type other than 1 or 2 is handled as flatMap, the only other step this class
                // queues.
                default:
                    s = s.flatMap(m -> {
                        try {
                            Collection<?> cs = ((Collection) ((Function) operation.getOperation()).apply(
                                    m.join())
                            );
                            // A null collection yields no models, so that element drops out of the
                            // result.
                            if (cs == null) {
                                return Stream.empty();
                            }
                            // Null elements are skipped, and each remaining one becomes a copy of
                            // the model with that element as join. Example: a model mapped to [1,
                            // null, 2] gives two models with joins 1 and 2.
                            return cs
                                    .parallelStream()
                                    .filter(Objects::nonNull)
                                    .map(j -> {
                                        try {
                                            return m
                                                    .copy()
                                                    .join(j);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return null;
                                        }
                                    })
                                    .filter(Objects::nonNull)
                                    ;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Stream.empty();
                        }
                    });
            }
        }
        // Collecting is what runs the queued steps, including the peek-based maps.
        return s.collect(Collectors.toList());
    }
}
