/*
 * Abstract base that combines the batch, delete and select operations of its three interfaces over
 * one set of mapper, entity, view, form and condition-form types.
 */
package com.ly.mybatis.mapperservice.service.builder;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.service.core.Batch;
import com.ly.mybatis.mapperservice.service.core.Delete;
import com.ly.mybatis.mapperservice.service.core.Select;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RepositoryTemplate<Mapper extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm> implements
        Batch<Mapper, Entity, Vo, Form, ConditionForm>,
        Delete<Mapper, Entity, Vo, Form, ConditionForm>,
        Select<Mapper, Entity, Vo, Form, ConditionForm> {
    private static final Logger log = LoggerFactory.getLogger(RepositoryTemplate.class);

    /**
     * Serves the log() required by a supertype with one static logger, shared by every instance
     * and generated subclass.
     */
    @Override
    public Logger log() {
        return log;
    }
}
