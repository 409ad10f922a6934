/*
 * Batch insert, update and delete helpers for one entity type, built on InsertUpdateForm.
 * insertOrUpdateBatch and insertOrUpdateFormBatch look up existing rows with one query, match them
 * to the inputs by getEntityKey, and split the inputs into inserts and updates. They skip updates
 * whose properties already match the stored row. The form methods copy each form into a new entity
 * and call every interceptor before the write (flag true) and after it (flag false). All writes go
 * through executeBatch, and each queued statement's update count decides whether its entity lands
 * in success or fail.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.model.Tuple;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ibatis.binding.MapperMethod;

/**
 * 在更新或插入批量接口
 *
 */
public interface Batch<Mapper extends BaseMapper<Entity>, Entity, Dto, Form, ConditionForm>
        extends
        InsertUpdateForm<Mapper, Entity, Dto, Form, ConditionForm> {



    /**
     * 根据实体在数据库是否存在进行保存或者更新
     *
     * @param entities   实体
     * @param insert     是否保存
     * @param update     是否更新
     * @param batchSize  批量大小
     */
    default ImportBatchResult<Entity> insertOrUpdateBatch(Collection<Entity> entities, boolean insert, boolean update, int batchSize) {
        // The result is returned empty, not null, when entities is null; each later exit fills
        // only its fail list or its insert, update and fail lists.
        ImportBatchResult<Entity> result = new ImportBatchResult<>();
        if (entities == null) {
            return result;
        }
        // A non-positive batch size puts every input entity into fail without touching the
        // database.
        if (batchSize <= 0) {
            // 不允许使用这种批量更新
            result.getFail().addAll(entities);
            return result;
        }
        // Builds one query covering all inputs. A null or empty result skips the lookup, so no
        // stored rows exist and every entity becomes an insert. A failed result marks all inputs
        // failed.
        Result<QueryWrapper<Entity>> wrapperResult = getEntityWrapper(new QueryWrapper<>(), entities);
        List<Entity> dbEntities;
        if (wrapperResult == null) {
            dbEntities = new ArrayList<>();
        } else {
            if (!wrapperResult.isSuccess()) {
                result.getFail().addAll(entities);
                return result;
            } else if (wrapperResult.isEmpty()) {
                dbEntities = new ArrayList<>();
            } else {
                // Only this branch reads the database, and only the rows it returns can turn an
                // input into an update.
                dbEntities = getBaseMapper().selectList(wrapperResult.get());
            }
        }

        // Indexes stored rows by key, dropping rows whose key could not be read or is empty; when
        // two rows share a key the merge function keeps one and discards the other.
        Map<Serializable, Entity> dbMap = dbEntities.parallelStream()
                .filter(entity -> {
                    Result<Serializable> keyResult = getEntityKey(entity);
                    return keyResult.isSuccess() && !keyResult.isEmpty();
                })
                .collect(Collectors.toMap(entity -> getEntityKey(entity).get(), Function.identity(), (a, b) -> a));

        /*
          分组，添加， 更新
         */
        Map<Boolean, List<Entity>> map = entities.parallelStream().collect(Collectors.groupingBy(entity -> dbMap.containsKey(getEntityKey(entity).get())));

        // groupingBy puts entities whose key is among the stored rows under true (update
        // candidates) and the rest under false (inserts). It creates no entry for an empty side,
        // hence the null checks below. Example: inputs with keys 1, 2 and 3, with a stored row for
        // 2 only, give saveEntities [1, 3] and updateEntities [2].
        List<Entity> saveEntities = map.get(false);
        List<Entity> updateEntities = map.get(true);

        // With the insert flag false, new entities are left out of every result list; the same
        // holds for update candidates when update is false.
        if (insert && saveEntities != null) {
            BatchResult<Entity> saveResult = insertBatch(saveEntities, batchSize);
            result.getInsert().addAll(saveResult.success());
            result.getFail().addAll(saveResult.fail());
        }
        if (update && updateEntities != null) {
            // 判断是否有更改, 去除掉没有更改的数据
            TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
            // Splits update candidates into unchanged (true) and changed (false) by comparing the
            // bean property map of the stored row with that of the input.
            Map<Boolean, List<Entity>> updateMap = updateEntities.stream().collect(Collectors.groupingBy(entity -> {
                Entity dbEntity = dbMap.get(getEntityKey(entity).get());
                if (dbEntity != null) {
                    // 防止比较时null != ？
                    if (tableInfo.getPrimaryFieldInfo() != null) {
                        // The input's primary key and logic-delete values are written onto the
                        // stored row before the comparison, so those two fields alone never make
                        // the maps differ; this mutates the object held in dbMap.
                        tableInfo.getPrimaryFieldInfo().setValue(dbEntity, tableInfo.getPrimaryFieldInfo().getValue(entity));
                    }
                    if (tableInfo.getLogicDeleteFieldInfo() != null) {
                        tableInfo.getLogicDeleteFieldInfo().setValue(dbEntity, tableInfo.getLogicDeleteFieldInfo().getValue(entity));
                    }
                }
                Map<String, Object> dbm = dbEntity == null ? null : BeanUtil.beanToMap(dbEntity);

                Map<String, Object> m = BeanUtil.beanToMap(entity);

                // Hutool beanToMap keeps null properties here, so an input holding null where the
                // stored row has a value counts as changed.
                return Objects.equals(dbm, m);
            }));

            // Only changed entities are sent to updateBatch, and its successes and failures are
            // merged into the result.
            List<Entity> needUpdate = updateMap.get(false);
            if (needUpdate != null) {
                BatchResult<Entity> updateResult = updateBatch(needUpdate, batchSize);
                result.getUpdate().addAll(updateResult.success());
                result.getFail().addAll(updateResult.fail());
            }
            // Unchanged entities are reported as updated although no SQL is sent for them.
            result.getUpdate().addAll(updateMap.getOrDefault(true, new ArrayList<>()));
        }


        return result;
    }

    /**
     * 根据表单在数据库是否存在进行保存或者更新
     *
     * @param forms      更新对象集合
     * @param insert     是否保存
     * @param update     是否更新
     * @param batchSize  批量大小
     */
    default ImportBatchResult<Entity> insertOrUpdateFormBatch(Collection<Form> forms, boolean insert, boolean update, int batchSize) {
        ImportBatchResult<Entity> result = new ImportBatchResult<>();
        if (forms == null) {
            return result;
        }

        // Each form is copied into a fresh entity, skipping null form values and fields that fail
        // to copy; the entity and form are paired in a Tuple so interceptors can be given the form
        // that produced each entity.
        List<Tuple> entityForm = forms.parallelStream().map(form -> {
            Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
            BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
            return Tuple.of(entity, form);
        }).collect(Collectors.toList());
        // From here the same lookup and split as insertOrUpdateBatch run on the copied entities.
        // The batch size check comes after copying, so fail holds entities, not forms.
        List<Entity> entities = entityForm.parallelStream().map(tuple -> tuple.<Entity>getValue(0)).collect(Collectors.toList());

        if (batchSize <= 0) {
            // 不允许使用这种批量更新
            result.getFail().addAll(entities);
            return result;
        }

        Result<QueryWrapper<Entity>> wrapperResult = getEntityWrapper(new QueryWrapper<>(), entities);
        List<Entity> dbEntities;
        if (wrapperResult == null) {
            dbEntities = new ArrayList<>();
        } else {
            if (!wrapperResult.isSuccess()) {
                result.getFail().addAll(entities);
                return result;
            } else if (wrapperResult.isEmpty()) {
                dbEntities = new ArrayList<>();
            } else {
                dbEntities = getBaseMapper().selectList(wrapperResult.get());
            }
        }

        Map<Serializable, Entity> dbMap = dbEntities.parallelStream()
                .filter(entity -> {
                    Result<Serializable> keyResult = getEntityKey(entity);
                    return keyResult.isSuccess() && !keyResult.isEmpty();
                })
                .collect(Collectors.toMap(entity -> getEntityKey(entity).get(), Function.identity(), (a, b) -> a));

        /*
          分组，添加， 更新
         */
        Map<Boolean, List<Entity>> map = entities.parallelStream().collect(Collectors.groupingBy(entity -> dbMap.containsKey(getEntityKey(entity).get())));

        List<Entity> saveEntities = map.get(false);
        List<Entity> updateEntities = map.get(true);

        // Each interceptor below is passed along with the matching form and entity, and the
        // boolean marks the call as before the write (true) or after it (false).
        Object[] interceptors = getInterceptors();

        if (insert && saveEntities != null) {
            // Every interceptor sees every insert candidate before the write; the entity-to-form
            // map is rebuilt for each interceptor and looked up by the entity object.
            for (Object interceptor : interceptors) {
                Map<Entity, Form> entityFormMap = entityForm.parallelStream().collect(Collectors.toMap(tuple -> tuple.getValue(0), tuple -> tuple.getValue(1)));
                for (Entity entity : saveEntities) {
                    interceptSave(interceptor, entityFormMap.get(entity), entity, true);
                }
            }
            // Interceptor changes made in the before hooks are already on the entities, so they
            // reach the inserted rows.
            BatchResult<Entity> saveResult = insertBatch(saveEntities, batchSize);
            result.getInsert().addAll(saveResult.success());
            result.getFail().addAll(saveResult.fail());
            // After-insert hooks run only for entities in the insert list, so entities that failed
            // to insert get no after call.
            for (Object interceptor : interceptors) {
                Map<Entity, Form> entityFormMap = entityForm.parallelStream().collect(Collectors.toMap(tuple -> tuple.getValue(0), tuple -> tuple.getValue(1)));
                for (Entity entity : result.getInsert()) {
                    interceptSave(interceptor, entityFormMap.get(entity), entity, false);
                }
            }
        }
        if (update && updateEntities != null) {
            // Before-update hooks run on every update candidate before the change check, so edits
            // they make to an entity count in that comparison.
            for (Object interceptor : interceptors) {
                Map<Entity, Form> entityFormMap = entityForm.parallelStream().collect(Collectors.toMap(tuple -> tuple.getValue(0), tuple -> tuple.getValue(1)));
                for (Entity entity : updateEntities) {
                    interceptUpdate(interceptor, entityFormMap.get(entity), entity, true);
                }
            }

            // 判断是否有更改, 去除掉没有更改的数据
            TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
            // Same comparison as in insertOrUpdateBatch: the stored row takes the input's key and
            // logic-delete values, then both bean maps are compared.
            Map<Boolean, List<Entity>> updateMap = updateEntities.stream().collect(Collectors.groupingBy(entity -> {
                Entity dbEntity = dbMap.get(getEntityKey(entity).get());
                if (dbEntity != null) {
                    // 防止比较时null != ？
                    if (tableInfo.getPrimaryFieldInfo() != null) {
                        tableInfo.getPrimaryFieldInfo().setValue(dbEntity, tableInfo.getPrimaryFieldInfo().getValue(entity));
                    }
                    if (tableInfo.getLogicDeleteFieldInfo() != null) {
                        tableInfo.getLogicDeleteFieldInfo().setValue(dbEntity, tableInfo.getLogicDeleteFieldInfo().getValue(entity));
                    }
                }
                Map<String, Object> dbm = dbEntity == null ? null : BeanUtil.beanToMap(dbEntity);

                Map<String, Object> m = BeanUtil.beanToMap(entity);

                return Objects.equals(dbm, m);
            }));

            List<Entity> needUpdate = updateMap.get(false);
            if (needUpdate != null) {
                BatchResult<Entity> updateResult = updateBatch(needUpdate, batchSize);
                result.getUpdate().addAll(updateResult.success());
                result.getFail().addAll(updateResult.fail());
            }
            // Unchanged entities join the update list without a statement being run.
            result.getUpdate().addAll(updateMap.getOrDefault(true, new ArrayList<>()));

            // After-update hooks run for everything in the update list, including unchanged
            // entities that were never written.
            for (Object interceptor : interceptors) {
                Map<Entity, Form> entityFormMap = entityForm.parallelStream().collect(Collectors.toMap(tuple -> tuple.getValue(0), tuple -> tuple.getValue(1)));
                for (Entity entity : result.getUpdate()) {
                    interceptUpdate(interceptor, entityFormMap.get(entity), entity, false);
                }
            }
        }
        return result;
    }

    /**
     * Copies each form into a new entity, kept as a two-element array of form then entity. It runs
     * every before-update hook, writes all entities with updateBatch, then runs every after-update
     * hook on all pairs, whether or not each write succeeded.
     */
    default BatchResult<Entity> updateFormBatch(Collection<Form> forms, int batchSize) {
        List<Object[]> formEntities = forms.parallelStream().map(form -> {
            Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
            BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
            return new Object[]{form, entity};
        }).collect(Collectors.toList());

        Object[] interceptors = getInterceptors();
        for (Object interceptor : interceptors) {
            for (Object[] formEntity : formEntities) {
                // Hooks run interceptor by interceptor, each over all pairs, before anything is
                // sent to the database.
                interceptUpdate(interceptor, (Form) formEntity[0], (Entity) formEntity[1], true);
            }
        }

        // Entities keep the form order, and changes the hooks made are already on them.
        List<Entity> entities = formEntities.parallelStream().map(formEntity -> (Entity) formEntity[1]).collect(Collectors.toList());
        BatchResult<Entity> updateResult = updateBatch(entities, batchSize);

        for (Object interceptor : interceptors) {
            for (Object[] formEntity : formEntities) {
                interceptUpdate(interceptor, (Form) formEntity[0], (Entity) formEntity[1], false);
            }
        }

        return updateResult;
    }

    /**
     * Mirrors updateFormBatch with save hooks and insertBatch; the after hooks get every pair,
     * including entities insertBatch skipped or failed.
     */
    default BatchResult<Entity> insertFormBatch(Collection<Form> forms, int batchSize) {
        List<Object[]> formEntities = forms.parallelStream().map(form -> {
            Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
            BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
            return new Object[]{form, entity};
        }).collect(Collectors.toList());

        Object[] interceptors = getInterceptors();
        for (Object interceptor : interceptors) {
            for (Object[] formEntity : formEntities) {
                interceptSave(interceptor, (Form) formEntity[0], (Entity) formEntity[1], true);
            }
        }

        List<Entity> entities = formEntities.parallelStream().map(formEntity -> (Entity) formEntity[1]).collect(Collectors.toList());
        // The result comes only from insertBatch; hook calls do not change it.
        BatchResult<Entity> saveResult = insertBatch(entities, batchSize);

        for (Object interceptor : interceptors) {
            for (Object[] formEntity : formEntities) {
                interceptSave(interceptor, (Form) formEntity[0], (Entity) formEntity[1], false);
            }
        }

        return saveResult;
    }

    /**
     * 批量保存数据, 通过获取数据库链接，一次性提交多条数据, 第一个参数不能为null
     *
     * @param entities      实体
     * @param batchSize     批大小
     * @return 更新结果
     */
    default BatchResult<Entity> insertBatch(Collection<Entity> entities, int batchSize) {
        // A null collection or a non-positive batch size returns an empty result with only a
        // message; an empty collection returns an empty result without one.
        BatchResult<Entity> result = new BatchResult<>();
        if (entities == null) {
            result.setMessage("entities 不能为空");
            return result;
        } else if (batchSize <= 0) {
            result.setMessage("batchSize <= 0");
            return result;
        }
        if (entities.isEmpty()) {
            return result;
        }

        // Holds keys already kept, so only the first entity per key reaches the database.
        Set<Serializable> set = new HashSet<>();

        // Entities whose key lookup fails are dropped, later entities that repeat a kept key are
        // dropped, and entities with an empty key are always kept; dropped entities appear in
        // neither success nor fail. Example: keys 7, 7, empty, 8 keep the first 7, the empty-key
        // entity and 8.
        List<Entity> es = entities.stream().filter(entity -> {
            Result<Serializable> entityKey = getEntityKey(entity);
            return entityKey.isSuccess() && (entityKey.isEmpty() ||
                                             !set.contains(entityKey.get()));
        }).peek(entity -> {
            Result<Serializable> entityKey = getEntityKey(entity);
            if (entityKey.isSuccess() && !entityKey.isEmpty()) {
                set.add(entityKey.get());
            }
        }).collect(Collectors.toList());
        String sqlStatement = getSqlStatement(SqlMethod.INSERT_ONE);
        // executeBatch gets the batch size and a callback that queues one insert per entity. It
        // returns MyBatis batch results whose parameter objects and update counts line up by
        // index.
        List<org.apache.ibatis.executor.BatchResult> batchResults = executeBatch(es, batchSize, (sqlSession, entity) -> sqlSession.insert(sqlStatement, entity));
        for (org.apache.ibatis.executor.BatchResult batchResult : batchResults) {
            for (int i = 0; i < batchResult.getParameterObjects().size(); i++) {
                Entity entity = (Entity) batchResult.getParameterObjects().get(i);
                // retBool turns each statement's update count into success or failure, so every
                // queued entity ends up in exactly one of the two lists.
                if (retBool(batchResult.getUpdateCounts()[i])) {
                    result.success().add(entity);
                } else {
                    result.fail().add(entity);
                }
            }
        }

        return result;
    }

    /**
     * 批量更新
     *
     * @param entities      更新的实体
     * @param batchSize     批量大小
     * @return 更新结果
     */
    default BatchResult<Entity> updateBatch(Collection<Entity> entities, int batchSize) {
        // A null collection returns at once with only a message.
        BatchResult<Entity> result = new BatchResult<>();
        if (entities == null) {
            result.setMessage("entity为null");
            return result;
        }
        if (batchSize <= 0) {
            result.setMessage("batchSize <= 0");
        }
        if (!entities.isEmpty()) {

            // Uses the same key dedup as insertBatch: entities with a failed key lookup, and
            // repeats of a kept key, are dropped and reported nowhere.
            Set<Serializable> set = new HashSet<>();

            List<Entity> es = entities.stream().filter(entity -> {
                Result<Serializable> entityKey = getEntityKey(entity);
                return entityKey.isSuccess() && (entityKey.isEmpty() ||
                                                 !set.contains(entityKey.get()));
            }).peek(entity -> {
                Result<Serializable> entityKey = getEntityKey(entity);
                if (entityKey.isSuccess() && !entityKey.isEmpty()) {
                    set.add(entityKey.get());
                }
            }).collect(Collectors.toList());

            try {
                String sqlStatement = getSqlStatement(SqlMethod.UPDATE);
                List<org.apache.ibatis.executor.BatchResult> batchResults = executeBatch(es, batchSize, (sqlSession, entity) -> {
                    // Each entity gets its own update wrapper. When it cannot be built, the entity
                    // goes straight to fail and no statement is queued, so it never shows up in
                    // the batch results below.
                    Result<UpdateWrapper<Entity>> wrapperResult = getEntityWrapper(new UpdateWrapper<>(), entity);
                    if (wrapperResult.isSuccess()) {
                        MapperMethod.ParamMap<Object> param = new MapperMethod.ParamMap<>();
                        // The entity goes under "et" and the wrapper under "ew" in the parameter
                        // map, and "et" is read back below to recover the entity.
                        param.put("et", entity);
                        param.put("ew", wrapperResult.get());
                        sqlSession.update(sqlStatement, param);
                    } else {
                        result.fail().add(entity);
                    }
                });
                for (org.apache.ibatis.executor.BatchResult batchResult : batchResults) {
                    for (int i = 0; i < batchResult.getParameterObjects().size(); i++) {
                        // Parameter objects here are the maps built above, so the entity is taken
                        // from "et" rather than cast directly.
                        Entity entity = (Entity) ((MapperMethod.ParamMap<?>) batchResult.getParameterObjects().get(i)).get("et");
                        if (retBool(batchResult.getUpdateCounts()[i])) {
                            result.success().add(entity);
                        } else {
                            result.fail().add(entity);
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception ends the call with the root-cause message, and success stays
                // empty. Every entity not yet in fail is added to it, since the batch did not run
                // through.
                es.stream().filter(entity -> !result.fail().contains(entity)).forEach(result.fail()::add);
                result.setMessage(ExceptionUtil.getRootCauseMessage(e));
            }
        }

        return result;
    }

    /**
     * 批量删除
     *
     * @param entities      实体
     * @param batchSize     批量大小
     * @return 删除的结果
     */
    default BatchResult<Entity> deleteBatch(Collection<Entity> entities, int batchSize) {
        // The argument checks match insertBatch, but there is no key dedup, so a repeated entity
        // queues a delete for each occurrence.
        BatchResult<Entity> result = new BatchResult<>();
        if (entities == null) {
            result.setMessage("entities 不能为空");
            return result;
        }
        if (batchSize <= 0) {
            result.setMessage("batchSize <= 0");
            return result;
        }
        if (entities.isEmpty()) {
            return result;
        }

        Object[] interceptors = getInterceptors();

        for (Object interceptor : interceptors) {
            // Before-delete hooks get the whole input collection in one call per interceptor, not
            // one call per entity.
            interceptDelete(interceptor, entities, true);
        }
        String sqlStatement = getSqlStatement(SqlMethod.DELETE);
        List<org.apache.ibatis.executor.BatchResult> batchResults = executeBatch(entities, batchSize, (sqlSession, entity) -> {
            // Each entity's delete is built from its own wrapper; when that fails, the entity goes
            // to fail and no statement is queued.
            Result<UpdateWrapper<Entity>> wrapperResult = getEntityWrapper(new UpdateWrapper<>(), entity);
            if (wrapperResult.isSuccess()) {
                MapperMethod.ParamMap<Object> param = new MapperMethod.ParamMap<>();
                param.put("et", entity);
                param.put("ew", wrapperResult.get());
                sqlSession.delete(sqlStatement, param);
            } else {
                result.fail().add(entity);
            }
        });

        // After-delete hooks run before results are sorted and receive the full input, including
        // entities whose wrapper failed or whose delete removed nothing.
        for (Object interceptor : interceptors) {
            interceptDelete(interceptor, entities, false);
        }
        for (org.apache.ibatis.executor.BatchResult batchResult : batchResults) {
            for (int i = 0; i < batchResult.getParameterObjects().size(); i++) {
                // As in updateBatch, the entity is taken back from "et" in each parameter map and
                // sorted by its update count.
                Entity entity = (Entity) ((MapperMethod.ParamMap<?>) batchResult.getParameterObjects().get(i)).get("et");
                if (retBool(batchResult.getUpdateCounts()[i])) {
                    result.success().add(entity);
                } else {
                    result.fail().add(entity);
                }
            }
        }


        return result;
    }
}
