package com.ly.mybatis.mapperservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a batch wrote and the rows it failed, with a message when the batch was refused.
 */
public class BatchResult<T> {
    private final List<T> success = new ArrayList<>();
    private final List<T> fail = new ArrayList<>();
    private String message;

    public List<T> success() {
        return success;
    }

    public List<T> fail() {
        return fail;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
