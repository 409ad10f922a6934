package com.ly.mybatis.mapperservice.model;

import org.springframework.core.ResolvableType;

/**
 * Holds a value together with its full generic type. Made as an anonymous subclass, for example
 * {@code new ResolveHolder<Wrapper<User>>(wrapper) {}}, so that the type argument stays readable
 * at run time.
 */
public abstract class ResolveHolder<T> {
    private final T holder;

    protected ResolveHolder(T holder) {
        this.holder = holder;
    }

    public T getHolder() {
        return holder;
    }

    /**
     * ResolveHolder as the subclass binds it: resolveGeneric(0) is T, resolveGeneric(0, 0) the
     * first type argument of T.
     */
    public ResolvableType getResolveType() {
        return ResolvableType.forClass(getClass()).as(ResolveHolder.class);
    }
}
