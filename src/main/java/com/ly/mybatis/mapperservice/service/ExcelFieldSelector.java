/*
 * Fluent holder for one field used by Excel export: a field name, a default value and a supplier
 * of string values, handed as a list to BaseService.export and exportTemplate. Each property has a
 * no-argument getter and a one-argument setter of the same name that returns this for chaining.
 * The name can also be given as a method reference, which LambdaUtil turns into a field name.
 */
package com.ly.mybatis.mapperservice.service;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.ly.mybatis.mapperservice.table.lambda.LambdaUtil;

import java.util.Collection;
import java.util.function.Supplier;

public class ExcelFieldSelector {

    private String name;
    private String defaultValue;
    private Supplier<Collection<String>> supplier;

    public static <T, R> ExcelFieldSelector of(SFunction<T, R> name, String defaultValue, Supplier<Collection<String>> supplier) {
        return new ExcelFieldSelector()
                .name(name)
                .defaultValue(defaultValue)
                .supplier(supplier);
    }

    public String name() {
        return name;
    }

    public ExcelFieldSelector name(String name) {
        this.name = name;
        return this;
    }

    public <T, R> ExcelFieldSelector name(SFunction<T, R> name) {
        return name(LambdaUtil.getFieldName(name));
    }

    public String defaultValue() {
        return defaultValue;
    }

    public ExcelFieldSelector defaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public Supplier<Collection<String>> supplier() {
        return supplier;
    }

    public ExcelFieldSelector supplier(Supplier<Collection<String>> values) {
        this.supplier = values;
        return this;
    }
}
