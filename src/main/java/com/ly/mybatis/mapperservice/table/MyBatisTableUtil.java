package com.ly.mybatis.mapperservice.table;

import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.core.toolkit.LambdaUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.ly.mybatis.mapperservice.table.lambda.LambdaUtil;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Table metadata of entities, read from MyBatis-Plus's TableInfoHelper.
 */
public class MyBatisTableUtil {

    /**
     * Null when MyBatis-Plus holds no table info for the class.
     */
    public static TableInfo getTableInfo(Class<?> entityClass) {
        return Optional.ofNullable(TableInfoHelper.getTableInfo(entityClass)).map(TableInfo::new).orElse(null);
    }

    /**
     * Property to column of every mapped field, the key included; empty without table info.
     */
    public static Map<String, String> getTableFieldMap(Class<?> entityClass) {
        Map<String, String> map = new LinkedHashMap<>();
        Optional.ofNullable(getTableInfo(entityClass))
                .ifPresent(tableInfo -> tableInfo.getFieldList().forEach(field -> map.put(field.getProperty(), field.getColumn())));
        return map;
    }

    /**
     * The column of the property a getter reference names. The reference may be on the entity's
     * dto, form or condition form class, which is mapped back to its entity first.
     */
    public static <T> String getColumnBySFunction(SFunction<T, ?> function) {
        Class<?> clazz = LambdaUtils.extract(function).getInstantiatedClass();
        Class<?> entityClass = TableInfoHelper.getTableInfo(clazz) != null ? clazz : MPSUtil.getEntityClass(clazz);
        return getTableFieldMap(entityClass).get(LambdaUtil.getFieldName(function));
    }
}
