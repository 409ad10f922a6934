package com.ly.mybatis.mapperservice.model;

import java.util.function.Supplier;

/**
 * A value with a success flag and a message. Success is true until set otherwise, so a caller
 * that only sets a value reports success.
 */
public class Result<T> {
    private T value;
    private boolean success = true;
    private String message;

    public T get() {
        return value;
    }

    public Result<T> set(T value) {
        this.value = value;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public Result<T> setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Result<T> setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public T getOrDefault(Supplier<? extends T> supplier) {
        return isEmpty() ? supplier.get() : value;
    }
}
