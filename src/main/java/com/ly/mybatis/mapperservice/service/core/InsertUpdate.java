/*
 * Default methods that insert or update one entity through the service's base mapper and report
 * the outcome as a Result instead of throwing. insertOrUpdate counts rows matching a wrapper built
 * from the entity by getEntityWrapper and hands off to insert or to the key-based update. The
 * three update overloads differ only in how the target row is chosen: by a caller wrapper, by an
 * id written into the entity's primary field, or by the primary value already on the entity.
 * Exceptions from the mapper are caught and reduced to their root-cause message.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;

/**
 * service新增修改方法封装接口
 *
 * @param <Mapper>        Mapper类
 * @param <Entity>        查询返回实例对象类
 * @param <Dto>           服务层接收的Dto类, 一般是json格式
 * @param <Form>          服务层接收的Form类, 一般是字段格式
 * @param <ConditionForm> 查询条件对象类
 */
public interface InsertUpdate<Mapper extends BaseMapper<Entity>, Entity, Dto, Form, ConditionForm>
        extends Base<Mapper, Entity, Dto, Form, ConditionForm> {
    /**
     * 插入或更新一个logic实体, 有先判断, 再决定插入或更新
     * @param entity 实体对象
     * @return 是否成功
     */
    default Result<Entity> insertOrUpdate(Entity entity) {
        Result<Entity> rtn = new Result<>();
        // A failed wrapper build stops here before any query runs, and its message is passed on to
        // the caller.
        Result<QueryWrapper<Entity>> result = getEntityWrapper(new QueryWrapper<>(), entity);
        if (!result.isSuccess()) return rtn.setSuccess(false).setMessage(result.getMessage());
        // A count other than zero routes to update(entity), which needs the primary key already on
        // the entity; a count of zero routes to insert.
        if (0 != SqlHelper.retCount(getBaseMapper().selectCount(result.get()))) {
            return update(entity);
        } else {
            return insert(entity);
        }
    }

    /**
     * 插入一个实体[logic]
     * @param entity  实体对象
     * @return 是否成功
     */
    default Result<Entity> insert(Entity entity) {
        Result<Entity> result = new Result<>();
        if (null != entity) {
            try {
                // The same instance handed to the mapper is stored in the result, so callers must
                // still check isSuccess, since a false success flag can come with an entity set.
                result.setSuccess(retBool(getBaseMapper().insert(entity)));
                result.set(entity);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setMessage(ExceptionUtil.getRootCauseMessage(e));
            }

        } else {
            // A null entity fails without a message, unlike the key-based update overloads.
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 更新logic数据，不可以为空
     * @param entity 实体对象
     * @param wrapper 条件抽象封装器
     * @return 是否成功
     */
    default Result<Entity> update(Entity entity, Wrapper<Entity> wrapper) {
        Result<Entity> result = new Result<>();
        if (null != entity) {
            try {
                // The wrapper alone selects the rows; unlike the other two update overloads, no
                // primary key check is made here.
                result.setSuccess(retBool(getBaseMapper().update(entity, wrapper)));
                result.set(entity);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setMessage(ExceptionUtil.getRootCauseMessage(e));
            }

        } else {
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 更新logic数据, 不可以为空
     * @param id ID
     * @param entity 实体对象
     * @return 是否成功
     */
    default Result<Entity> update(Serializable id, Entity entity) {
        Result<Entity> result = new Result<>();
        if (null == entity) {
            result.setSuccess(false).setMessage("entity不能为空");
            return result;
        }
        // Missing table metadata or a missing primary field yields a failure message without
        // touching the database.
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        if (tableInfo == null) {
            result.setSuccess(false).setMessage("无法找到entity对应的tableinfo, entity:" + getEntityClass().getName());
            return result;
        }
        if (tableInfo.getPrimaryFieldInfo() == null) {
            result.setSuccess(false).setMessage("entity没有主键, entity: "  + getEntityClass().getName());
            return result;
        }
        try {
            // The caller's entity is changed: its primary field is overwritten with id before
            // updateById, so any key it carried is replaced.
            tableInfo.getPrimaryFieldInfo().setValue(entity, id);
            result.setSuccess(retBool(getBaseMapper().updateById(entity)));
            result.set(entity);
        } catch (Exception e){
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return result;
    }


    /**
     * 更新logic数据，不可以为空
     * @param entity 实体对象
     * @return 是否成功
     */
    default Result<Entity> update(Entity entity) {
        Result<Entity> result = new Result<>();
        if (null == entity) {
            result.setSuccess(false).setMessage("entity不能为空");
            return result;
        }
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        if (tableInfo == null) {
            result.setSuccess(false).setMessage("无法找到entity对应的tableinfo, entity:" + getEntityClass().getName());
            return result;
        }
        if (tableInfo.getPrimaryFieldInfo() == null) {
            result.setSuccess(false).setMessage("entity没有主键, entity: "  + getEntityClass().getName());
            return result;
        }
        // Unlike update(id, entity), the key must already be on the entity; a null primary value
        // fails here instead of reaching updateById.
        if (tableInfo.getPrimaryFieldInfo().getValue(entity) == null) {
            result.setSuccess(false).setMessage("更新主键缺失");
            return result;
        }
        try {
            result.setSuccess(retBool(getBaseMapper().updateById(entity)));
            result.set(entity);
        } catch (Exception e){
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return result;
    }

}
