package com.ly.mybatis.mapperservice.model;

import java.io.Serializable;

import org.springframework.beans.BeanUtils;

/**
 * One read or saved row: the entity and the object that is injected into, a dto built from the
 * entity for a read, or the form for a save. The key is the entity's index key.
 */
public class InjectModel {
    private final Object entity;
    private Object inject;
    private Serializable key;

    public InjectModel(Object entity, Object form) {
        this.entity = entity;
        this.inject = form;
    }

    /**
     * The inject object is a new dto with the entity's properties copied into it.
     */
    public InjectModel(Object entity, Class<?> dtoClass) {
        this.entity = entity;
        this.inject = BeanUtils.instantiateClass(dtoClass);
        BeanUtils.copyProperties(entity, this.inject);
    }

    @SuppressWarnings("unchecked")
    public <T> T getEntity() {
        return (T) entity;
    }

    @SuppressWarnings("unchecked")
    public <T> T getInject() {
        return (T) inject;
    }

    public Serializable getKey() {
        return key;
    }

    public void setKey(Serializable key) {
        this.key = key;
    }

    /**
     * Takes over the inject object of a model with the same key, so both rows share one injected
     * state.
     */
    public void sync(InjectModel other) {
        this.inject = other.inject;
    }
}
