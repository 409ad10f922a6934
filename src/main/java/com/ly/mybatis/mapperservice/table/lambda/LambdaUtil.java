package com.ly.mybatis.mapperservice.table.lambda;

import com.baomidou.mybatisplus.core.toolkit.LambdaUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import org.apache.ibatis.reflection.property.PropertyNamer;

public class LambdaUtil {

    /**
     * The property name a getter reference names, for example "name" for User::getName.
     */
    public static <T> String getFieldName(SFunction<T, ?> function) {
        return PropertyNamer.methodToProperty(LambdaUtils.extract(function).getImplMethodName());
    }
}
