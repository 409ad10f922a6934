package com.ly.mybatis.mapperservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows an import inserted, the rows it updated (unchanged ones included) and the rows it
 * failed.
 */
public class ImportBatchResult<T> {
    private final List<T> insert = new ArrayList<>();
    private final List<T> update = new ArrayList<>();
    private final List<T> fail = new ArrayList<>();

    public List<T> getInsert() {
        return insert;
    }

    public List<T> getUpdate() {
        return update;
    }

    public List<T> getFail() {
        return fail;
    }

    public int getFailCount() {
        return fail.size();
    }
}
