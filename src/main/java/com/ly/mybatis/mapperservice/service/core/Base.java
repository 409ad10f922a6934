/*
 * Supplies default MyBatis-Plus service behaviour: batch execution through a SqlSession, query and
 * update wrappers that match entities by their index columns, IN conditions taken from a condition
 * form's collection fields, and reflective interceptor callbacks around save, update, delete,
 * wrapper building and injection. Implementors supply the mapper, the classes, the interceptors
 * and the logger through the abstract accessors at the end. getIndexes decides which columns
 * identify an entity, and the entity wrappers and getEntityKey all build on it. Interceptor
 * methods are listed by InterceptorCache and called through methodInvoke, which matches arguments
 * by type rather than by position. interceptInject keeps state in GlobalContext across nested
 * calls and clears it when the outermost call ends.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Assert;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;
import com.ly.mybatis.mapperservice.annotation.Relation;
import com.ly.mybatis.mapperservice.model.InjectModel;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.context.GlobalContext;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableFieldInfo;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.CollectionUtils;

/**
 * Mapper must be a BaseMapper of Entity. Dto, Form and ConditionForm reach the code here only
 * through the class accessors and as values handed to interceptors or read for wrapper building.
 */
public interface Base<Mapper extends BaseMapper<Entity>, Entity, Dto, Form, ConditionForm> {
    /**
     * Runs consumer once per entity inside the batch SqlSession that SqlHelper opens. It flushes
     * after every batchSize entities and once more at the last one, so 5 entities with batchSize 2
     * flush after entities 2, 4 and 5. The collected BatchResults are returned, and a null or
     * empty list returns an empty list without opening a session.
     */
    default List<BatchResult> executeBatch(Collection<Entity> list, int batchSize, BiConsumer<SqlSession, Entity> consumer) {
        // The check runs before the empty-list shortcut, so a batchSize below one throws even when
        // there is nothing to do.
        Assert.isFalse(batchSize < 1, "batchSize must not be less than one");
        List<BatchResult> batchResults = Collections.synchronizedList(new ArrayList<>());

        if (CollectionUtils.isEmpty(list)) {
            return batchResults;
        }
        SqlHelper.executeBatch(getEntityClass(), LogFactory.getLog(getClass()), sqlSession -> {
            int size = list.size();
            // The counter starts at 1 so that i % batchSize is zero right after each full batch,
            // and i == size forces a flush for the final partial batch.
            int i = 1;
            for (Entity element : list) {
                consumer.accept(sqlSession, element);
                if ((i % batchSize == 0) || i == size) {
                    batchResults.addAll(sqlSession.flushStatements());
                }
                i++;
            }
        });
        return batchResults;
    }

    /**
     * Delegates to SqlHelper, which counts an affected-row number of at least one as true and a
     * null or zero as false.
     */
    default boolean retBool(Integer result) {
        return SqlHelper.retBool(result);
    }

    /**
     * Gives the mapped-statement id of sqlMethod on this service's mapper, in the form a
     * SqlSession inside an executeBatch consumer can call.
     */
    default String getSqlStatement(SqlMethod sqlMethod) {
        return SqlHelper.getSqlStatement(getMapperClass(), sqlMethod);
    }

    /**
     * Each entity adds one OR group that ANDs every index column. A null value becomes IS NULL.
     * With indexes a and b, entities (1, null) and (2, 3) give (a = 1 AND b IS NULL) OR (a = 2 AND
     * b = 3). An empty collection adds nothing to the wrapper, and the groups are ANDed, as one
     * nested condition, with any conditions it already has.
     */
    default Result<QueryWrapper<Entity>> getEntityWrapper(QueryWrapper<Entity> wrapper, Collection<Entity> entities) {
        Result<QueryWrapper<Entity>> result = new Result();
        // Only a null collection is rejected. A failed Result carries just a message and no
        // wrapper.
        if (entities == null) {
            result.setSuccess(false);
            result.setMessage("entities不能为空");
            return result;
        }
        // A failure from getIndexes, meaning there is no table info or no primary key, is passed
        // back with its message unchanged.
        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }

        if (wrapper == null) {
            // A null wrapper is replaced by a new one, so callers must use the wrapper in the
            // returned Result.
            wrapper = new QueryWrapper();
        }
        wrapper.and(!entities.isEmpty(), groups -> {
            for (Entity entity : entities) {
                groups.or(w -> {
                    for (TableFieldInfo tableFieldInfo : indexResult.get()) {
                        Object v = tableFieldInfo.getValue(entity);
                        if (v != null) {
                            w.eq(tableFieldInfo.getColumn(), v);
                        } else {
                            w.isNull(tableFieldInfo.getColumn());
                        }
                    }
                });
            }
        });
        result.setSuccess(true);
        result.set(wrapper);
        return result;
    }

    /**
     * UpdateWrapper twin of the overload above. It builds the same nested OR-of-AND groups, fails
     * the same way on a null collection or a failing getIndexes, and leaves the wrapper unchanged
     * for an empty collection.
     */
    default Result<UpdateWrapper<Entity>> getEntityWrapper(UpdateWrapper<Entity> wrapper, Collection<Entity> entities) {
        Result<UpdateWrapper<Entity>> result = new Result();
        if (entities == null) {
            result.setSuccess(false);
            result.setMessage("entities不能为空");
            return result;
        }
        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }

        if (wrapper == null) {
            wrapper = new UpdateWrapper();
        }
        wrapper.and(!entities.isEmpty(), groups -> {
            for (Entity entity : entities) {
                groups.or(w -> {
                    for (TableFieldInfo tableFieldInfo : indexResult.get()) {
                        Object v = tableFieldInfo.getValue(entity);
                        if (v != null) {
                            w.eq(tableFieldInfo.getColumn(), v);
                        } else {
                            w.isNull(tableFieldInfo.getColumn());
                        }
                    }
                });
            }
        });
        result.setSuccess(true);
        result.set(wrapper);
        return result;
    }

    /**
     * Builds a key by joining "column:value" for each index field with commas. With indexes id and
     * code holding 7 and "x", the key is "id:7,code:x". A null non-primary value maps to null,
     * which the joining collector writes as the text "null", so id 7 with a null code gives
     * "id:7,null". A failed Result carries only a message.
     */
    default Result<Serializable> getEntityKey(Entity entity) {
        Result<Serializable> result = new Result();
        if (entity == null) {
            result.setSuccess(false);
            result.setMessage("entity不能为空");
            return result;
        }
        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }
        Serializable key = indexResult.get().stream().map(tableFieldInfo -> {
            Object v = tableFieldInfo.getValue(entity);
            if (v == null) {
                if (!tableFieldInfo.isPrimary()) {
                    return null;
                }
                // A null primary key is generated here and written back into the entity. A later
                // call on the same entity therefore finds the value and returns the same key
                // instead of generating a new one.
                v = tableFieldInfo.getGenerator().apply(entity);
                tableFieldInfo.setValue(entity, v);
            }
            return String.format("%s:%s", tableFieldInfo.getColumn(), v.toString());
        }).collect(Collectors.joining(","));
        result.set(key);
        result.setSuccess(true);
        return result;
    }

    /**
     * For a single entity, each index column is ANDed straight onto the wrapper as eq or isNull,
     * with no nested group, so the conditions join the wrapper's existing ones at the top level.
     * With indexes a and b holding 5 and null, this adds a = 5 AND b IS NULL.
     */
    default Result<UpdateWrapper<Entity>> getEntityWrapper(UpdateWrapper<Entity> wrapper, Entity entity) {
        Result<UpdateWrapper<Entity>> result = new Result();
        if (entity == null) {
            result.setSuccess(false);
            result.setMessage("entity不能为空");
            return result;
        }
        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }
        if (wrapper == null) {
            wrapper = new UpdateWrapper();
        }
        for (TableFieldInfo tableFieldInfo : indexResult.get()) {
            Object v = tableFieldInfo.getValue(entity);
            if (v != null) {
                wrapper.eq(tableFieldInfo.getColumn(), v);
            } else {
                wrapper.isNull(tableFieldInfo.getColumn());
            }
        }
        result.setSuccess(true);
        result.set(wrapper);
        return result;
    }

    /**
     * QueryWrapper twin of the single-entity UpdateWrapper overload above, with the same null
     * checks and column handling.
     */
    default Result<QueryWrapper<Entity>> getEntityWrapper(QueryWrapper<Entity> wrapper, Entity entity) {
        Result<QueryWrapper<Entity>> result = new Result();
        if (entity == null) {
            result.setSuccess(false);
            result.setMessage("entity不能为空");
            return result;
        }
        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }

        if (wrapper == null) {
            wrapper = new QueryWrapper();
        }
        for (TableFieldInfo tableFieldInfo : indexResult.get()) {
            Object v = tableFieldInfo.getValue(entity);
            if (v != null) {
                wrapper.eq(tableFieldInfo.getColumn(), v);
            } else {
                wrapper.isNull(tableFieldInfo.getColumn());
            }
        }
        result.setSuccess(true);
        result.set(wrapper);
        return result;
    }

    /**
     * Runs each interceptor's before-wrapper methods, then adds an IN condition for each non-null
     * collection field of the form whose name, or its singular form, is an entity property, and
     * then runs the post-wrapper methods. Fields that are not collections are not read here and
     * are left to the interceptors. A form with no such fields still yields the wrapper as the
     * interceptors left it.
     */
    default Result<QueryWrapper<Entity>> wrapperByForm(QueryWrapper<Entity> wrapper, ConditionForm form) {
        if (wrapper == null) {
            wrapper = new QueryWrapper();
        }
        Object[] interceptors = getInterceptors();
        for (Object interceptor : interceptors) {
            interceptWrapper(interceptor, wrapper, wrapper.lambda(), form, true);
        }
        // Hutool's getFields also returns superclass fields, so inherited form fields take part
        // too.
        Field[] fields = ReflectUtil.getFields(form.getClass());
        // Keys are matched against form field names, and the value under a matched key is the
        // column name passed to in().
        Map<String, String> tableMap = MyBatisTableUtil.getTableFieldMap(getEntityClass());
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object value = field.get(form);
                if (value == null) {
                    continue;
                }
                String name = field.getName();
                Class<?> type = field.getType();
                if (Collection.class.isAssignableFrom(type)) {
                    // map a plural collection field name onto its singular entity property
                    if (name.endsWith("s") && tableMap.containsKey(name.substring(0, name.length() - 1))) {
                        // The suffix rules are tried in order and the first whose singular is a
                        // property wins. "ids" becomes "id" when id is a property. A name with no
                        // matching singular keeps its own spelling and can still match a property
                        // of that exact name.
                        name = name.substring(0, name.length() - 1);
                    } else if (name.endsWith("es") && tableMap.containsKey(name.substring(0, name.length() - 2))) {
                        name = name.substring(0, name.length() - 2);
                    } else if (name.endsWith("ies") && tableMap.containsKey(name.substring(0, name.length() - 3) + "y")) {
                        // Example: "categories" fails the "s" test ("categorie") and the "es" test
                        // ("categori"), then becomes "category" here if that property exists.
                        name = name.substring(0, name.length() - 3) + "y";
                    } else if (name.endsWith("ves") && tableMap.containsKey(name.substring(0, name.length() - 3) + "f")) {
                        name = name.substring(0, name.length() - 3) + "f";
                    } else if (name.endsWith("ves") && tableMap.containsKey(name.substring(0, name.length() - 3) + "fe")) {
                        name = name.substring(0, name.length() - 3) + "fe";
                    }

                    if (tableMap.containsKey(name)) {
                        if (!((Collection<?>) value).isEmpty()) {
                            wrapper.in(tableMap.get(name), (Collection<?>) value);
                        } else {
                            // An empty collection on a mapped property makes the whole method
                            // return null rather than a Result. The remaining fields and the
                            // post-wrapper interceptors are skipped, so callers must handle a null
                            // return.
                            return null;
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                // An access failure is printed and only that field is skipped, so the other fields
                // still contribute.
                e.printStackTrace();
            }
        }
        for (Object interceptor : interceptors) {
            interceptWrapper(interceptor, wrapper, wrapper.lambda(), form, false);
        }
        Result<QueryWrapper<Entity>> wrapperResult = new Result();
        wrapperResult.set(wrapper);
        return wrapperResult;
    }

    /**
     * UpdateWrapper twin of the method above with the same flow, including the null return when a
     * mapped collection is empty.
     */
    default Result<UpdateWrapper<Entity>> wrapperByForm(UpdateWrapper<Entity> wrapper, ConditionForm form) {
        if (wrapper == null) {
            wrapper = new UpdateWrapper();
        }
        Object[] interceptors = getInterceptors();
        for (Object interceptor : interceptors) {
            interceptWrapper(interceptor, wrapper, wrapper.lambda(), form, true);
        }
        Field[] fields = ReflectUtil.getFields(form.getClass());
        Map<String, String> tableMap = MyBatisTableUtil.getTableFieldMap(getEntityClass());
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object value = field.get(form);
                if (value == null) {
                    continue;
                }
                String name = field.getName();
                Class<?> type = field.getType();
                if (Collection.class.isAssignableFrom(type)) {
                    // map a plural collection field name onto its singular entity property
                    if (name.endsWith("s") && tableMap.containsKey(name.substring(0, name.length() - 1))) {
                        name = name.substring(0, name.length() - 1);
                    } else if (name.endsWith("es") && tableMap.containsKey(name.substring(0, name.length() - 2))) {
                        name = name.substring(0, name.length() - 2);
                    } else if (name.endsWith("ies") && tableMap.containsKey(name.substring(0, name.length() - 3) + "y")) {
                        name = name.substring(0, name.length() - 3) + "y";
                    } else if (name.endsWith("ves") && tableMap.containsKey(name.substring(0, name.length() - 3) + "f")) {
                        name = name.substring(0, name.length() - 3) + "f";
                    } else if (name.endsWith("ves") && tableMap.containsKey(name.substring(0, name.length() - 3) + "fe")) {
                        name = name.substring(0, name.length() - 3) + "fe";
                    }

                    if (tableMap.containsKey(name)) {
                        if (!((Collection<?>) value).isEmpty()) {
                            wrapper.in(tableMap.get(name), (Collection<?>) value);
                        } else {
                            return null;
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        for (Object interceptor : interceptors) {
            interceptWrapper(interceptor, wrapper, wrapper.lambda(), form, false);
        }
        Result<UpdateWrapper<Entity>> wrapperResult = new Result();
        wrapperResult.set(wrapper);
        return wrapperResult;
    }

    /**
     * With no Relation annotation, or one with an empty indexes list, the primary key alone
     * identifies an entity, and a missing primary key is an error. Otherwise the index fields are
     * those whose property appears in Relation.indexes. Names that match no property are dropped
     * without notice. If none match, the result is a success with an empty list: the single-entity
     * wrappers then add no conditions and getEntityKey returns "".
     */
    default Result<List<TableFieldInfo>> getIndexes() {
        Result<List<TableFieldInfo>> result = new Result();
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        if (tableInfo == null) {
            result.setSuccess(false);
            result.setMessage("tableInfo不能为空, entity:" + getEntityClass().getName());
            return result;
        }
        // Spring's findAnnotation also finds Relation on superclasses and interfaces and as a
        // meta-annotation.
        Relation relation = AnnotationUtils.findAnnotation(getEntityClass(), Relation.class);
        List<TableFieldInfo> indexes = new ArrayList<>();
        if (relation == null || relation.indexes().length == 0) {
            if (tableInfo.getPrimaryFieldInfo() == null) {
                result.setSuccess(false);
                result.setMessage("没有主键,entity:" + getEntityClass().getName());
                return result;
            }
            indexes.add(tableInfo.getPrimaryFieldInfo());
        } else {
            Set<String> indexString = new HashSet<>(Arrays.asList(relation.indexes()));
            // The order comes from the table's field list, not the annotation, so keys and wrapper
            // conditions stay the same however the indexes are listed.
            indexes.addAll(tableInfo.getFieldList().stream().filter(tableFieldInfo -> indexString.contains(tableFieldInfo.getProperty())).collect(Collectors.toList()));
        }
        result.setSuccess(true);
        result.set(indexes);
        return result;
    }

    /**
     * Calls each before-insert or post-insert method that InterceptorCache lists for the
     * interceptor's class. The form, the entity and a new InjectModel of both are offered, and
     * methodInvoke gives each parameter a value by type.
     */
    default void interceptSave(Object interceptor, Form form, Entity entity, boolean before) {
        List<Method> methods;
        if (before) {
            methods = InterceptorCache.getInstance().getBeforeInserts(interceptor.getClass());
        } else {
            methods = InterceptorCache.getInstance().getPostInserts(interceptor.getClass());
        }
        for (Method method : methods) {
            try {
                methodInvoke(method, interceptor, Arrays.asList(form, entity, new InjectModel(entity, form)), "save");
            } catch (IllegalAccessException | InvocationTargetException e) {
                // The wrapped exception is e.getCause(). For an InvocationTargetException that is
                // whatever the interceptor method threw.
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /**
     * Same flow as interceptSave, using the update lists of InterceptorCache and the "update" log
     * prefix.
     */
    default void interceptUpdate(Object interceptor, Form form, Entity entity, boolean before) {
        List<Method> methods;
        if (before) {
            methods = InterceptorCache.getInstance().getBeforeUpdates(interceptor.getClass());
        } else {
            methods = InterceptorCache.getInstance().getPostUpdates(interceptor.getClass());
        }
        for (Method method : methods) {
            try {
                methodInvoke(method, interceptor, Arrays.asList(form, entity, new InjectModel(entity, form)), "update");
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    default void interceptDelete(Object interceptor, Collection<Entity> entities, boolean before) {
        List<Method> methods;
        if (before) {
            methods = InterceptorCache.getInstance().getBeforeDeletes(interceptor.getClass());
        } else {
            methods = InterceptorCache.getInstance().getPostDeletes(interceptor.getClass());
        }
        for (Method method : methods) {
            try {
                // Arrays.asList on one collection yields a one-element list. Only the first
                // parameter whose type accepts the collection's runtime class gets it, and every
                // other parameter is null.
                methodInvoke(method, interceptor, Arrays.asList(entities), ":delete");
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /**
     * Offers the column-name wrapper, the form and the lambda wrapper, in that order. A parameter
     * declared as a common supertype such as Wrapper therefore receives the plain wrapper, because
     * it comes first. Unlike the other intercept methods, any exception is wrapped whole rather
     * than by its cause.
     */
    default void interceptWrapper(Object interceptor, AbstractWrapper<Entity, String, ?> wrapper, AbstractWrapper<Entity, ?, ?> lambdaWrapper, ConditionForm form, boolean before) {
        List<Method> methods;
        if (before) {
            methods = InterceptorCache.getInstance().getBeforeWrappers(interceptor.getClass());
        } else {
            methods = InterceptorCache.getInstance().getPostWrappers(interceptor.getClass());
        }
        for (Method method : methods) {
            try {
                methodInvoke(method, interceptor, Arrays.asList(wrapper, form, lambdaWrapper), "wrapper");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Calls the interceptor's inject methods on InjectModels they have not yet received within the
     * current outermost call. Each method can be switched off by name through the form's
     * properties or the excludes list. When inject is false the method returns before anything
     * happens, including the GlobalContext cleanup.
     */
    default void interceptInject(Object interceptor, List<InjectModel> injectModels, ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        if (!inject) {
            return;
        }
        // Null properties are left out of the map and names are kept as-is, so only properties
        // that are set can switch a method by name.
        Map<String, Object> beanMap = form == null ? new HashMap<>() : BeanUtil.beanToMap(form, false, true);
        if (includes != null) {
            for (String include : includes) {
                beanMap.put(include, true);
            }
        }
        if (excludes != null) {
            for (String exclude : excludes) {
                // Excludes are applied after includes, so a name in both ends up false.
                beanMap.put(exclude, false);
            }
        }
        if (interceptor != null) {
            try {
                List<Method> methods = InterceptorCache.getInstance().getInjects(interceptor.getClass());
                if (!methods.isEmpty() && injectModels != null && !injectModels.isEmpty()) {
                    //拼接结果
                    Map<Method, List<InjectModel>> injectMap = new HashMap<>();
                    for (Method method : methods) {
                        if ((Boolean) Optional.ofNullable(beanMap).map(map -> map.get(method.getName())).orElse(true)) {
                            // GlobalContext holds two kinds of entry. Under the entity class it
                            // maps each key to the first InjectModel registered for it. Under each
                            // Method it holds the set of keys that method has already received.
                            // Both entries are created on first use.
                            if (GlobalContext.get(getEntityClass()) == null) {
                                GlobalContext.set(getEntityClass(), new HashMap<>());
                            }
                            if (GlobalContext.get(method) == null) {
                                GlobalContext.set(method, new HashSet<>());
                            }
                            Set<Serializable> set = (Set<Serializable>) GlobalContext.get(method);
                            Map<Serializable, InjectModel> injectModelMap = (Map<Serializable, InjectModel>) GlobalContext.get(getEntityClass());
                            for (InjectModel injectModel : injectModels) {
                                if (injectModel.getKey() == null) {
                                    // getEntityKey may generate a primary key and store it in the
                                    // entity before the key is set on the model.
                                    injectModel.setKey(getEntityKey((Entity) injectModel.getEntity()).get());
                                }

                                if (injectModelMap.containsKey(injectModel.getKey())) {
                                    // A model whose key is already registered is synced with the
                                    // registered model. Otherwise it becomes the registered model
                                    // for that key.
                                    injectModel.sync(injectModelMap.get(injectModel.getKey()));
                                } else {
                                    injectModelMap.put(injectModel.getKey(), injectModel);
                                }
                            }
                            // The set is read before it is updated, so two models with the same
                            // key in one list both pass the filter. A key already recorded from an
                            // earlier call in the same context is filtered out.
                            final List<InjectModel> injectModelList = injectModels.parallelStream().filter(injectModel -> !set.contains(injectModel.getKey())).collect(Collectors.toList());
                            if (!injectModelList.isEmpty()) {
                                injectMap.put(method, injectModelList);
                                set.addAll(injectModelList.parallelStream().map(InjectModel::getKey).collect(Collectors.toList()));
                            }
                        }
                    }
                    // Methods run only after all filtering is done, in InterceptorCache order.
                    // Each receives the getInject values, the model list and the form, and an
                    // exception is printed without stopping the remaining methods.
                    for (Method method : methods) {
                        try {
                            if (injectMap.containsKey(method)) {
                                methodInvoke(method, interceptor, Arrays.asList(injectMap.get(method).parallelStream().map(InjectModel::getInject).collect(Collectors.toList()), injectMap.get(method), form), "inject");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                // anchor is this interceptInject frame. A count of one means no enclosing frame
                // with the same class and method name, so GlobalContext is cleared only when the
                // outermost call finishes. It is cleared even if that call threw, and nested calls
                // share the context.
                StackTraceElement[] stackTraces = new Exception().getStackTrace();
                //最上面的调用栈元素
                StackTraceElement anchor = stackTraces[0];
                if (Stream.of(stackTraces).parallel().filter(stackTraceElement -> Objects.equals(anchor.getClassName(), stackTraceElement.getClassName()) && Objects.equals(anchor.getMethodName(), stackTraceElement.getMethodName())).count() == 1) {
                    GlobalContext.clear();
                }
            }
        }
    }

    /**
     * Fills the parameters left to right. Each takes the first remaining non-null candidate whose
     * runtime class is assignable to its type, and that candidate is then removed so it is used at
     * most once. Unmatched parameters get null. Candidates [form, entity, model] and parameters
     * (InjectModel m, Entity e, Object o) give m = model, e = entity and o = form.
     */
    default Object methodInvoke(Method method, Object bean, List<Object> param, String logPrefix) throws InvocationTargetException, IllegalAccessException {
        Object[] args = new Object[method.getParameterCount()];
        // Dropping nulls first means a null form cannot be matched. Collecting the ordered
        // parallel stream keeps the candidates' order, and that order decides ties.
        List<Object> list = param.parallelStream().filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
        for (int i = 0; i < args.length; i++) {
            for (Iterator<Object> iterator = list.iterator(); iterator.hasNext(); ) {
                Object o = iterator.next();
                if (method.getParameterTypes()[i].isAssignableFrom(o.getClass())) {
                    args[i] = o;
                    iterator.remove();
                    break;
                }
            }
        }
        // Each argument is logged as its wrapper SQL, or empty text for a non-wrapper, followed by
        // its simple class name in parentheses. A missing argument is logged as "null".
        if (log() != null) {
            log().debug("{} class:{}, method:{}, param:{}", logPrefix, Optional.ofNullable(bean).map(Object::getClass).map(Class::getSimpleName).orElse(""), Optional.of(method).map(Method::getName).orElse(""), Arrays.stream(args).map(o -> {
                if (o == null) {
                    return "null";
                }
                String content;
                if (o instanceof Wrapper) {
                    Wrapper<?> w = (Wrapper<?>) o;
                    content = w.getTargetSql();
                } else {
                    content = "";
                }
                return String.format("%s(%s)", content, o.getClass().getSimpleName());
            }).collect(Collectors.joining(",", "[", "]")));
        }
        // Whatever the target throws comes back as an InvocationTargetException, which the
        // intercept methods above rethrow as a RuntimeException.
        return method.invoke(bean, args);
    }

    /**
     * wrapperByForm loops over the returned array without a null check, so an empty array is
     * needed when there are no interceptors.
     */
    Object[] getInterceptors();

    /**
     * Used by getSqlStatement to name mapped statements.
     */
    Class<Mapper> getMapperClass();

    /**
     * Drives table metadata, the Relation lookup, the batch session and the GlobalContext registry
     * key.
     */
    Class<Entity> getEntityClass();

    Class<Dto> getDtoClass();

    Class<?>[] getVoClasses();

    Class<Form> getFormClass();

    Class<ConditionForm> getConditionFormClass();

    Mapper getBaseMapper();

    /**
     * May return null, in which case methodInvoke skips its debug logging.
     */
    Logger log();
}
