/*
 * Pairs a step's integer type code with the step object; getOperation casts unchecked to the
 * caller's type, so the code and the object must agree.
 */
package com.ly.mybatis.mapperservice.service.join.inject;

public class Operation {
    private final int type;
    private final Object operation;

    public static Operation of(int type, Object operation) {
        return new Operation(type, operation);
    }

    public Operation(int type, Object operation) {
        this.type = type;
        this.operation = operation;
    }

    public int getType() {
        return type;
    }

    public <T> T getOperation() {
        return (T) operation;
    }
}
