/*
 * Wraps MyBatis-Plus's table info of one entity, together with the @Relation found on its entity
 * type, and turns the key and the fields into this package's TableFieldInfo objects, which read
 * and write property values. Relation classes that are not named fall back to defaults: the dto to
 * the entity type, the form and condition form to null, and the vos to an empty array.
 */
package com.ly.mybatis.mapperservice.table;

import com.ly.mybatis.mapperservice.annotation.Relation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * MyBatis-Plus's table info of an entity, with the classes its @Relation names.
 */
public class TableInfo {
    private final com.baomidou.mybatisplus.core.metadata.TableInfo tableInfo;
    private final Relation relation;

    TableInfo(com.baomidou.mybatisplus.core.metadata.TableInfo tableInfo) {
        this.tableInfo = tableInfo;
        // findAnnotation also searches superclasses and interfaces. relation stays null for an
        // entity without @Relation, and every getter below checks for that.
        this.relation = AnnotationUtils.findAnnotation(tableInfo.getEntityType(), Relation.class);
    }

    /**
     * Null when the entity has no key.
     */
    public TableFieldInfo getPrimaryFieldInfo() {
        if (!tableInfo.havePK()) {
            return null;
        }
        return new TableFieldInfo(tableInfo, tableInfo.getKeyProperty(), tableInfo.getKeyColumn(), tableInfo.getKeyType(), true);
    }

    /**
     * Every mapped field, the key first.
     */
    public List<TableFieldInfo> getFieldList() {
        List<TableFieldInfo> fields = new ArrayList<>();
        if (tableInfo.havePK()) {
            // The key is added before the other fields, so it sits at index 0 whenever the entity
            // has one.
            fields.add(getPrimaryFieldInfo());
        }
        tableInfo.getFieldList().forEach(field -> fields.add(toFieldInfo(field)));
        return fields;
    }

    public TableFieldInfo getLogicDeleteFieldInfo() {
        return tableInfo.getLogicDeleteFieldInfo() == null ? null : toFieldInfo(tableInfo.getLogicDeleteFieldInfo());
    }

    public Class<?> getDtoType() {
        // A dto left as void.class and a missing @Relation both give null here, and so the entity
        // type.
        Class<?> dto = named(relation == null ? null : relation.dto());
        return dto == null ? tableInfo.getEntityType() : dto;
    }

    public Class<?>[] getVoTypes() {
        return relation == null ? new Class<?>[0] : relation.vos();
    }

    public Class<?> getFormType() {
        return named(relation == null ? null : relation.form());
    }

    public Class<?> getConditionFormType() {
        return named(relation == null ? null : relation.conditionForm());
    }

    private Class<?> named(Class<?> clazz) {
        // void.class is the annotation's default for a class that is not named.
        return clazz == void.class ? null : clazz;
    }

    private TableFieldInfo toFieldInfo(com.baomidou.mybatisplus.core.metadata.TableFieldInfo field) {
        return new TableFieldInfo(tableInfo, field.getProperty(), field.getColumn(), field.getPropertyType(), false);
    }
}
