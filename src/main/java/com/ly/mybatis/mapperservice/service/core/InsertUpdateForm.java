/*
 * Form-based counterparts of the InsertUpdate methods: each builds a fresh entity by reflection,
 * copies the form's properties onto it, and passes it to the matching entity-level insert or
 * update. Around that call, each object from getInterceptors is called twice through interceptSave
 * or interceptUpdate, first with true on the new entity before the write, then with false on the
 * entity held by the result. insertOrUpdateForm picks the path by counting matching rows, in the
 * same way as insertOrUpdate.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;
import java.util.Optional;

/**
 * 扩展service类, 提供通过form插入或修改的能力
 * @param <Mapper> Mapper
 * @param <Entity> 实体对象
 * @param <Dto>    Dto
 * @param <Form>   Form
 * @param <ConditionForm>    ConditionForm
 */
public interface InsertUpdateForm<Mapper extends BaseMapper<Entity>, Entity, Dto, Form, ConditionForm>
        extends InsertUpdate<Mapper, Entity, Dto, Form, ConditionForm> {

    /**
     * 插入或更新一个form实体, 有先判断, 再决定插入或更新
     *
     * @param form 表单对象
     * @return 是否成功
     */
    default Result<Entity> insertOrUpdateForm(Form form) {
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        // ignoreNullValue keeps the entity's own values where a form field is null, and
        // ignoreError silently skips properties that fail to copy.
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
        Result<Entity> rtn = new Result<>();
        // This entity only serves the existence check; the chosen path copies the form again into
        // a new entity.
        Result<QueryWrapper<Entity>> result = getEntityWrapper(new QueryWrapper<>(), entity);
        if (!result.isSuccess()) return rtn.setSuccess(false).setMessage(result.getMessage());
        if (0 != SqlHelper.retCount(getBaseMapper().selectCount(result.get()))) {
            return updateForm(form);
        } else {
            return insertForm(form);
        }
    }

    /**
     * 插入一个form
     *
     * @param form 表单对象
     * @return 是否成功
     */
    default Result<Entity> insertForm(Form form) {
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
        Object[] interceptors = getInterceptors();
        for (Object interceptor : interceptors) {
            // Before-save calls get the entity before insert, so changes they make to it are what
            // gets written.
            interceptSave(interceptor, form, entity, true);
        }
        Result<Entity> result = insert(entity);
        for (Object interceptor : interceptors) {
            // Post-save calls run whether or not the insert succeeded, and they get the entity
            // held by the result, not the local variable.
            interceptSave(interceptor, form, result.get(), false);
        }
        return result;
    }

    /**
     * 根据条件封装器更新
     *
     * @param form 表单对象
     * @param wrapper 条件抽象封装器
     * @return 是否成功
     */

    default Result<Entity> updateForm(Form form, Wrapper<Entity> wrapper) {
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
        Object[] interceptors = getInterceptors();
        for (Object interceptor : interceptors) {
            // The same before and after pattern as insertForm, with interceptUpdate and the
            // wrapper deciding which rows change.
            interceptUpdate(interceptor, form, entity, true);
        }
        Result<Entity> result = update(entity, wrapper);
        for (Object interceptor : interceptors) {
            interceptUpdate(interceptor, form, result.get(), false);
        }
        return result;
    }

    /**
     * 根据ID更新
     * @param id ID
     * @param form 表单对象
     * @return 是否成功
     */

    default Result<Entity> updateForm(Serializable id, Form form) {
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        // The id goes into the primary field before the interceptors run, so they can see it;
        // missing table info or a missing primary field is skipped here and reported later by
        // update(id, entity).
        Optional.ofNullable(tableInfo).map(TableInfo::getPrimaryFieldInfo).ifPresent(tableFieldInfo -> tableFieldInfo.setValue(entity, id));
        Object[] interceptors = getInterceptors();
        for (Object interceptor : interceptors) {
            interceptUpdate(interceptor, form, entity, true);
        }
        // update(id, entity) writes id into the primary field again, so any key change made by an
        // interceptor is overwritten.
        Result<Entity> result = update(id, entity);
        for (Object interceptor : interceptors) {
            interceptUpdate(interceptor, form, result.get(), false);
        }
        return result;
    }

    /**
     * 更新表单
     *
     * @param form 表单对象
     * @return 是否成功
     */
    default Result<Entity> updateForm(Form form) {
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
        Object[] interceptors = getInterceptors();
        for (Object interceptor : interceptors) {
            interceptUpdate(interceptor, form, entity, true);
        }
        // update(entity) needs the primary key, which must come from a form property of the same
        // name or be set by a before-update interceptor.
        Result<Entity> result = update(entity);
        for (Object interceptor : interceptors) {
            interceptUpdate(interceptor, form, result.get(), false);
        }
        return result;
    }
}
