/*
 * Routes generic persistence calls to the handler registered for an entity type. On context
 * refresh, init first collects explicitly declared Batch, Delete and Select beans keyed by entity
 * class. It then builds a RepositoryTemplate for each BaseMapper bean whose builder parses,
 * filling the gaps and recording which DTO, form and condition-form classes belong to which
 * entity. Each public operation resolves the entity class from its argument, looks up the handler,
 * and picks the form or plain variant by whether the argument is a registered form. Before init
 * has run the maps are empty, so every call throws.
 */
package com.ly.mybatis.mapperservice.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplate;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplateBuilder;
import com.ly.mybatis.mapperservice.service.core.Base;
import com.ly.mybatis.mapperservice.service.core.Batch;
import com.ly.mybatis.mapperservice.service.core.Delete;
import com.ly.mybatis.mapperservice.service.core.Select;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public class RepositoryService {

    /**
     * Filled only from parsed mappers in init; entities whose handlers come only from explicit
     * beans are not added here.
     */
    private final Set<Class<?>> entityClasses = new HashSet<>();
    /**
     * These three maps point a companion class at its entity class; getEntityClass uses them to
     * find the entity behind a DTO, a form or a condition form.
     */
    private final Map<Class<?>, Class<?>> dtoMap = new HashMap<>();
    private final Map<Class<?>, Class<?>> formMap = new HashMap<>();
    private final Map<Class<?>, Class<?>> conditionFormMap = new HashMap<>();
    /**
     * Handler per entity class. Explicit beans are inserted first by init and templates use
     * putIfAbsent, so an explicit bean wins over the generated template for the same entity. A
     * parsed RepositoryTemplate goes into all three maps at once.
     */
    private final Map<Class<?>, Batch<? extends BaseMapper<?>, ?, ?, ?, ?>> batchMap = new HashMap<>();
    private final Map<Class<?>, Delete<? extends BaseMapper<?>, ?, ?, ?, ?>> deleteMap = new HashMap<>();
    private final Map<Class<?>, Select<? extends BaseMapper<?>, ?, ?, ?, ?>> selectMap = new HashMap<>();

    /**
     * Used only by init; field injection is done before the refresh event, so it is set when init
     * runs.
     */
    @Resource
    private ApplicationContext applicationContext;

    /**
     * Collection variant: the first element decides both the entity and the form-or-entity branch.
     * For example, a List of a registered form class goes to insertOrUpdateFormBatch of that
     * form's entity. An empty collection throws from getObjectClass. The empty ImportBatchResult
     * fallback is used only when the handler returns null, because a missing handler already
     * throws in check.
     */
    public <Entity, Dto, Form, ConditionForm> ImportBatchResult<Entity> insertOrUpdateBatch(Collection<?> objects, boolean insert, boolean update, int batchSize) {
        return (ImportBatchResult<Entity>) batchOptional(objects)
                .map(batch -> {
                    if (isForm(objects)) {
                        return batch.insertOrUpdateFormBatch(objects, insert, update, batchSize);
                    } else {
                        return batch.insertOrUpdateBatch(objects, insert, update, batchSize);
                    }
                }).orElseGet(ImportBatchResult::new);
    }

    /**
     * Same dispatch as insertOrUpdateBatch; batchSize is handed to the handler unchanged.
     */
    public <Entity, Dto, Form, ConditionForm> BatchResult<Entity> insertBatch(Collection<?> objects, int batchSize) {
        return (BatchResult<Entity>) batchOptional(objects)
                .map(batch -> {
                    if (isForm(objects)) {
                        return batch.insertFormBatch(objects, batchSize);
                    } else {
                        return batch.insertBatch(objects, batchSize);
                    }
                }).orElseGet(BatchResult::new);
    }

    public <Entity, Dto, Form, ConditionForm> BatchResult<Entity> updateBatch(Collection<?> objects, int batchSize) {
        return (BatchResult<Entity>) batchOptional(objects)
                .map(batch -> {
                    if (isForm(objects)) {
                        return batch.updateFormBatch(objects, batchSize);
                    } else {
                        return batch.updateBatch(objects, batchSize);
                    }
                }).orElseGet(BatchResult::new);
    }

    /**
     * No form branch: the entities go straight to deleteBatch, and the handler is looked up in
     * batchMap, not deleteMap.
     */
    public <Entity, Dto, Form, ConditionForm> BatchResult<Entity> deleteBatch(Collection<Entity> entities, int batchSize) {
        return (BatchResult<Entity>) batchOptional(entities)
                .map(batch -> batch.deleteBatch(entities, batchSize))
                .orElseGet(BatchResult::new);
    }

    /**
     * clazz may be the entity class or any registered companion class, since getEntityClass maps
     * it. The false fallback applies only if the handler returns null.
     */
    public <Entity, Dto, Form, ConditionForm> boolean delete(Class<?> clazz, Wrapper<Entity> wrapper) {
        return (boolean) deleteOptional(clazz)
                .map(delete -> delete.delete(wrapper))
                .orElseGet(() -> false);
    }

    public <Entity, Dto, Form, ConditionForm> boolean delete(Class<?> clazz, Collection<? extends Serializable> ids) {
        return (boolean) deleteOptional(clazz)
                .map(delete -> delete.delete(ids))
                .orElseGet(() -> false);
    }

    /**
     * Single-object writes: the object's own class picks both the entity and the form or entity
     * variant. The failed Result with the message unknown error is built only when the handler
     * returns null; an unregistered class throws instead.
     */
    @SuppressWarnings("unchecked")
    public <Entity, Dto, Form, ConditionForm> Result<Entity> insertOrUpdate(Object object) {
        return (Result<Entity>) batchOptional(object)
                .map(insert -> {
                    if (isForm(object)) {
                        return insert.insertOrUpdateForm(object);
                    } else {
                        return insert.insertOrUpdate(object);
                    }
                }).orElseGet(() -> {
                    Result<Entity> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");
                    return result;
                });
    }

    @SuppressWarnings("unchecked")
    public <Entity, Dto, Form, ConditionForm> Result<Entity> insert(Object object) {
        return (Result<Entity>) batchOptional(object)
                .map(insert -> {
                    if (isForm(object)) {
                        return insert.insertForm(object);
                    } else {
                        return insert.insert(object);
                    }
                }).orElseGet(() -> {
                    Result<Entity> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    @SuppressWarnings("unchecked")
    public <Entity, Dto, Form, ConditionForm> Result<Entity> update(Object object, Wrapper<Entity> wrapper) {
        return (Result<Entity>) batchOptional(object)
                .map(update -> {
                    if (isForm(object)) {
                        return update.updateForm(object, wrapper);
                    } else {
                        return update.update(object, wrapper);
                    }
                }).orElseGet(() -> {
                    Result<Entity> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    @SuppressWarnings("unchecked")
    public <Entity, Dto, Form, ConditionForm> Result<Entity> update(Serializable id, Object object) {
        return (Result<Entity>) batchOptional(object)
                .map(update -> {
                    if (isForm(object)) {
                        return update.updateForm(id, object);
                    } else {
                        return update.update(id, object);
                    }
                }).orElseGet(() -> {
                    Result<Entity> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    @SuppressWarnings("unchecked")
    public <Entity, Dto, Form, ConditionForm> Result<Entity> update(Object object) {
        return (Result<Entity>) batchOptional(object)
                .map(update -> {
                    if (isForm(object)) {
                        return update.updateForm(object);
                    } else {
                        return update.update(object);
                    }
                }).orElseGet(() -> {
                    Result<Entity> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    /**
     * Read path: clazz may be an entity, DTO, form or condition-form class. inject, includes and
     * excludes are passed to the handler unchanged.
     */
    public <Entity, Dto, Form, ConditionForm> Result<Dto> detail(Class<?> clazz, Serializable id, boolean inject, List<String> includes, List<String> excludes) {
        return (Result<Dto>) selectOptional(clazz)
                .map(select -> select.detail(id, inject, includes, excludes))
                .orElseGet(() -> {

                    Result<Dto> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    public <Entity, Dto, Form, ConditionForm> Result<Dto> detail(ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        // The entity is found from the form's own runtime class through getEntityClass, so form
        // must be a registered class, or a non-empty collection or map whose first value is one.
        return (Result<Dto>) selectOptional(form)
                .map(select -> select.detail(form, inject, includes, excludes))
                .orElseGet(() -> {

                    Result<Dto> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    public <Entity, Dto, Form, ConditionForm> Result<Dto> detail(Class<?> clazz, Wrapper<Entity> queryWrapper, boolean inject, List<String> includes, List<String> excludes) {
        return (Result<Dto>) selectOptional(clazz)
                .map(select -> select.detail(queryWrapper, inject, includes, excludes))
                .orElseGet(() -> {
                    Result<Dto> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    public <Entity, Dto, Form, ConditionForm> Result<List<Dto>> list(Class<?> clazz, Wrapper<Entity> wrapper, boolean inject, List<String> includes, List<String> excludes) {
        return (Result<List<Dto>>) selectOptional(clazz)
                .map(select -> select.list(wrapper, inject, includes, excludes))
                .orElseGet(() -> {

                    Result<List<Dto>> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    public <Entity, Dto, Form, ConditionForm> Result<List<Dto>> list(Class<?> clazz, Collection<? extends Serializable> ids, boolean inject, List<String> includes, List<String> excludes) {
        return (Result<List<Dto>>) selectOptional(clazz)
                .map(select -> select.list(ids, inject, includes, excludes))
                .orElseGet(() -> {

                    Result<List<Dto>> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    public <Entity, Dto, Form, ConditionForm> Result<List<Dto>> list(ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        return (Result<List<Dto>>) selectOptional(form)
                .map(select -> select.list(form, inject, includes, excludes))
                .orElseGet(() -> {

                    Result<List<Dto>> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    public <Entity, Dto, Form, ConditionForm> Result<IPage<Dto>> page(IPage<Dto> page, ConditionForm conditionForm, boolean inject, List<String> includes, List<String> excludes) {
        // The entity is resolved from conditionForm, not from page, which is only handed through
        // to the handler.
        return (Result<IPage<Dto>>) selectOptional(conditionForm)
                .map(select -> select.page(page, conditionForm, inject, includes, excludes))
                .orElseGet(() -> {

                    Result<IPage<Dto>> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    public <Entity, Dto, Form, ConditionForm> Result<IPage<Dto>> page(Class<?> clazz, IPage<Dto> page, Wrapper<Entity> wrapper, boolean inject, List<String> includes, List<String> excludes) {
        return (Result<IPage<Dto>>) selectOptional(clazz)
                .map(select -> select.page(page, wrapper, inject, includes, excludes))
                .orElseGet(() -> {

                    Result<IPage<Dto>> result = new Result<>();
                    result
                            .setSuccess(false)
                            .setMessage("unknown error");

                    return result;
                });
    }

    public <Entity, Dto, Form, ConditionForm> long count(ConditionForm form) {
        // Yields 0 only when the handler returns null; an unregistered form class throws rather
        // than counting 0.
        return (long) selectOptional(form)
                .map(select -> select.count(form))
                .orElseGet(() -> 0L);
    }

    public <Entity, Dto, Form, ConditionForm> long count(Class<?> clazz, Wrapper<Entity> wrapper) {
        return (long) selectOptional(clazz)
                .map(select -> select.count(wrapper))
                .orElseGet(() -> 0L);
    }

    /**
     * The four is* checks share getObjectClass, so for a collection they test only its first
     * element and throw on an empty one.
     */
    public boolean isEntity(Object obj) {
        return entityClasses.contains(getObjectClass(obj));
    }

    public boolean isForm(Object obj) {
        return formMap.containsKey(getObjectClass(obj));
    }

    public boolean isDto(Object obj) {
        return dtoMap.containsKey(getObjectClass(obj));
    }

    public boolean isConditionForm(Object obj) {
        return conditionFormMap.containsKey(getObjectClass(obj));
    }

    /**
     * Picks the class that stands for obj: a Class as itself, a collection by its first element, a
     * map by its first value, anything else by getClass(). Empty collections and maps throw
     * RuntimeException. A null first element makes findFirst throw NullPointerException, and a
     * null obj throws NullPointerException at getClass().
     */
    public Class<?> getObjectClass(Object obj) {
        if (obj instanceof Class) {
            return (Class<?>) obj;
        } else if (obj instanceof Collection) {
            Collection<?> collection = (Collection<?>) obj;
            return collection.stream().findFirst().map(Object::getClass).orElseThrow(RuntimeException::new);
        } else if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            return map.values().stream().findFirst().map(Object::getClass).orElseThrow(RuntimeException::new);
        }
        return obj.getClass();
    }

    /**
     * Lookup order is entity, form, DTO, then condition form, so a class registered in more than
     * one role resolves by its first match. For example, a form class recorded for User returns
     * User. An unregistered class throws a RuntimeException with no message.
     */
    @SuppressWarnings("unchecked")
    public <Entity> Class<Entity> getEntityClass(Object obj) {
        Class<?> clazz = getObjectClass(obj);
        if (entityClasses.contains(clazz)) {
            return (Class<Entity>) clazz;
        } else if (formMap.containsKey(clazz)) {
            return (Class<Entity>) formMap.get(clazz);
        } else if (dtoMap.containsKey(clazz)) {
            return (Class<Entity>) dtoMap.get(clazz);
        } else if (conditionFormMap.containsKey(clazz)) {
            return (Class<Entity>) conditionFormMap.get(clazz);
        }
        throw new RuntimeException();
    }


    /**
     * Guards every handler lookup so an entity without a handler fails with
     * UnsupportedOperationException naming the class; the key is therefore present when the caller
     * calls get.
     */
    private void check(Map<Class<?>, ?> map, Class<?> entityClass) {
        if (!map.containsKey(entityClass)) {
            throw new UnsupportedOperationException("不支持entityClass:" + entityClass.getName());
        }
    }

    /**
     * Returns a raw Batch so callers can invoke its generic methods with Object arguments; the
     * cast inside map only changes the static type.
     */
    @SuppressWarnings("unchecked")
    private <Entity, Dto, Form, ConditionForm> Optional<Batch> batchOptional(Object obj) {
        Class<Entity> entityClass = getEntityClass(obj);
        check(batchMap, entityClass);
        return Optional.of(batchMap.get(entityClass))
                .map(batch -> ((Batch<BaseMapper<Entity>, Entity, Dto, Form, ConditionForm>) batch));
    }

    @SuppressWarnings("unchecked")
    private <Entity, Dto, Form, ConditionForm> Optional<Delete> deleteOptional(Object obj) {
        Class<Entity> entityClass = getEntityClass(obj);
        check(deleteMap, entityClass);
        return Optional.of(deleteMap.get(entityClass))
                .map(delete -> ((Delete<BaseMapper<Entity>, Entity, Dto, Form, ConditionForm>) delete));
    }

    @SuppressWarnings("unchecked")
    private <Entity, Dto, Form, ConditionForm> Optional<Select> selectOptional(Object obj) {
        Class<Entity> entityClass = getEntityClass(obj);
        check(selectMap, entityClass);
        return Optional.of(selectMap.get(entityClass))
                .map(select -> ((Select<BaseMapper<Entity>, Entity, Dto, Form, ConditionForm>) select));
    }

    /**
     * Runs on each ContextRefreshedEvent. Every insert uses putIfAbsent or a set, so a repeated
     * refresh adds newly found types without replacing existing entries.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void init() {

        // Explicit handler beans are registered before the templates, so they take precedence for
        // their entity.
        inject(batchMap, applicationContext.getBeansOfType(Batch.class));
        inject(deleteMap, applicationContext.getBeansOfType(Delete.class));
        inject(selectMap, applicationContext.getBeansOfType(Select.class));

        Map<String, BaseMapper> mapperMap = applicationContext.getBeansOfType(BaseMapper.class);

        for (Map.Entry<String, BaseMapper> entry : mapperMap.entrySet()) {
            BaseMapper mapper = entry.getValue();
            try {
                // A builder that does not parse is skipped quietly, and one that throws is printed
                // and skipped, so one failing mapper does not stop the rest.
                RepositoryTemplateBuilder builder = new RepositoryTemplateBuilder(applicationContext, mapper);
                if (builder.parse()) {
                    @SuppressWarnings("rawtypes") RepositoryTemplate template = builder.getTemplate();
                    batchMap.putIfAbsent(builder.getEntityClass(), template);
                    deleteMap.putIfAbsent(builder.getEntityClass(), template);
                    selectMap.putIfAbsent(builder.getEntityClass(), template);

                    entityClasses.add(builder.getEntityClass());
                    // Companion classes map back to their entity; if two entities report the same
                    // DTO, form or condition-form class, the first mapper processed keeps it.
                    dtoMap.putIfAbsent(builder.getDtoClass(), builder.getEntityClass());
                    formMap.putIfAbsent(builder.getFormClass(), builder.getEntityClass());
                    conditionFormMap.putIfAbsent(builder.getConditionFormClass(), builder.getEntityClass());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys each bean by the entity class it reports through Base, skipping beans that report null,
     * and ignores a null bean map.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <V1, V2> void inject(Map<Class<?>, V1> map, Map<String, V2> m) {
        if (m != null) {
            m.forEach((s, v) -> {
                if (((Base) v).getEntityClass() != null) {
                    map.putIfAbsent(((Base) v).getEntityClass(), (V1) v);
                }
            });
        }
    }
}
