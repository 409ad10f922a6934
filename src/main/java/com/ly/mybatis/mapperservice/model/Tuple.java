package com.ly.mybatis.mapperservice.model;

/**
 * A fixed row of values read back by position.
 */
public class Tuple {
    private final Object[] values;

    private Tuple(Object[] values) {
        this.values = values;
    }

    public static Tuple of(Object... values) {
        return new Tuple(values);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(int index) {
        return (T) values[index];
    }
}
