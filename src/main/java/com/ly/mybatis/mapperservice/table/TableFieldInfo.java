package com.ly.mybatis.mapperservice.table;

import cn.hutool.core.convert.Convert;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;
import com.baomidou.mybatisplus.core.toolkit.GlobalConfigUtils;

import java.util.function.Function;

/**
 * One mapped property of an entity, the key included, read and written through MyBatis-Plus's
 * table info.
 */
public class TableFieldInfo {
    private final com.baomidou.mybatisplus.core.metadata.TableInfo tableInfo;
    private final String property;
    private final String column;
    private final Class<?> type;
    private final boolean primary;

    TableFieldInfo(com.baomidou.mybatisplus.core.metadata.TableInfo tableInfo, String property, String column, Class<?> type, boolean primary) {
        this.tableInfo = tableInfo;
        this.property = property;
        this.column = column;
        this.type = type;
        this.primary = primary;
    }

    public String getProperty() {
        return property;
    }

    public String getColumn() {
        return column;
    }

    public boolean isPrimary() {
        return primary;
    }

    public Object getValue(Object entity) {
        return tableInfo.getPropertyValue(entity, property);
    }

    /**
     * The value is converted to the property's type first, so an id given as text fits a numeric
     * key.
     */
    public void setValue(Object entity, Object value) {
        tableInfo.setPropertyValue(entity, property, Convert.convert(type, value));
    }

    /**
     * Makes a new key the way MyBatis-Plus assigns one: its configured generator's UUID for
     * ASSIGN_UUID, else its next id, converted to the key's type.
     */
    public Function<Object, Object> getGenerator() {
        return entity -> {
            IdentifierGenerator generator = GlobalConfigUtils.getGlobalConfig(tableInfo.getConfiguration()).getIdentifierGenerator();
            Object id = tableInfo.getIdType() == IdType.ASSIGN_UUID ? generator.nextUUID(entity) : generator.nextId(entity);
            return Convert.convert(type, id);
        };
    }
}
