/*
 * Records a queue of steps and replays them over models to write joined values back onto their
 * sources. process copies each model and chains the queued filter, map, flatMap, collect and set
 * steps onto a parallel stream in queue order, each acting on the model's join value. It then
 * drains the stream so the peek-based steps run. A step that throws prints its stack trace and
 * either drops the model or leaves it unchanged.
 */
package com.ly.mybatis.mapperservice.service.join.inject;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 注入流
 */
public class InjectStream {

    /**
     * The integer codes added here are the ones matched by the switch in process.
     */
    private final Queue<Operation> queue = new LinkedList<>();

    public <T> InjectStream filter(Predicate<? super T> predicate) {
        queue.add(Operation.of(1, predicate));
        return this;
    }

    public <T, R> InjectStream map(Function<? super T, ? extends R> mapper) {
        queue.add(Operation.of(2, mapper));
        return this;
    }

    public <T, R> InjectStream flatMap(Function<? super T, ? extends Collection<? extends R>> mapper) {
        queue.add(Operation.of(3, mapper));
        return this;
    }

    public <T, R> InjectStream collect(Collector<T, ?, R> collector) {
        queue.add(Operation.of(4, collector));
        return this;
    }

    public <T, R> InjectStream set(BiConsumer<R, T> set) {
        queue.add(Operation.of(5, set));
        return this;
    }

    /**
     * Work starts from copies, so map and flatMap rewrite join without touching the caller's
     * models.
     */
    public void process(Collection<Model> ts) {
        if (ts.isEmpty()) {
            return;
        }
        Stream<Model> stream = ts.parallelStream().map(Model::copy);
        for (Operation operation : queue) {
            switch (operation.getType()) {
                case 1:
                    // A throwing predicate counts as false and drops the model.
                    stream = stream.filter(m -> {
                        try {
                            return ((Predicate) operation.getOperation()).test(m.join());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    });
                    break;
                case 2:
                    // Map is a peek that rewrites join on the copy; a throwing mapper leaves the
                    // previous value.
                    stream = stream.peek(m -> {
                        try {
                            m.join(((Function) operation.getOperation()).apply(m.join()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    break;
                case 3:
                    // Each element of the returned collection becomes its own copy of the model; a
                    // null collection throws inside the try and drops the model.
                    stream = stream.flatMap(m -> {
                        try {
                            return ((Collection) ((Function) operation.getOperation()).apply(m.join()))
                                    .parallelStream()
                                    .map(j -> m
                                            .copy()
                                            .join(j)
                                    )
                                    ;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Stream.empty();
                        }
                    });
                    break;
                case 4:
                    // Collect is terminal, so earlier steps run here. Models are grouped by
                    // fromId, the identity of the element the chain started from, and each group
                    // becomes a copy of its first member with join set to the collected value.
                    // Example: a source matched to three rows, collected to a list, yields one
                    // model whose join is that three-element list.
                    stream = stream
                            .collect(Collectors.groupingBy(Model::fromId))
                            .entrySet()
                            .parallelStream()
                            .map(entry -> {
                                try {
                                    return entry.getValue().stream().findFirst().get().copy().join(
                                            (Object) entry.getValue()
                                                    .parallelStream()
                                                    .map(Model::join)
                                                    .collect((Collector) operation.getOperation())
                                    );
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            })
                            .filter(Objects::nonNull)
                    ;
                    break;
                case 5:
                    // Calls the setter with the original source and the current join; on a
                    // parallel stream it may run on several threads at once.
                    stream = stream.peek(m -> {
                        try {
                            ((BiConsumer) operation.getOperation()).accept(m.source(), m.join());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
            }
        }
        // Empty terminal operation that forces the lazy peeks to run.
        stream.forEach(t -> {
        });
    }
}
