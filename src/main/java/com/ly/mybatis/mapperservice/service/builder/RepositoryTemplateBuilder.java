/*
 * Builds a RepositoryTemplate proxy for one MyBatis-Plus mapper bean. parse() derives the mapper
 * interface, entity type, table-bound DTO, VO, form and condition-form types, index fields and
 * matching interceptor beans. It then registers each value under a getter name through put, which
 * fills indexMap and cache in step. getTemplate() makes a cglib subclass whose filter sends those
 * getter names to fixed-value callbacks over cache, Object methods to NoOp and all else to the
 * superclass code, so it relies on parse having returned true first.
 */
package com.ly.mybatis.mapperservice.service.builder;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.annotation.Relation;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableFieldInfo;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.FixedValue;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.NoOp;

import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;

public class RepositoryTemplateBuilder {
    private final ApplicationContext applicationContext;
    /**
     * Raw mapper bean; parseMapperClass inspects its runtime class, and getBaseMapper hands it
     * back unchanged.
     */
    private final BaseMapper mapper;

    /**
     * Maps a method name to its slot in cache, which is also that method's callback index.
     */
    private final Map<String, Integer> indexMap = new HashMap<>();
    private final List<Object> cache = new ArrayList<>();

    private Class<?> mapperClass;
    private Class<?> entityClass;
    private Class<?> dtoClass;
    private Class<?>[] voClasses;
    private Class<?> formClass;
    private Class<?> conditionFormClass;
    /**
     * Wrapped in a Result so a missing table or primary key is reported as a failure message
     * instead of an exception.
     */
    private Result<List<TableFieldInfo>> indexes;
    private Object[] interceptors;

    public RepositoryTemplateBuilder(ApplicationContext applicationContext, BaseMapper mapper) {
        this.applicationContext = applicationContext;
        this.mapper = mapper;
    }

    public boolean parse() {
        parseMapperClass();
        parseEntityClass();
        // Every later step looks up table info by entityClass, and parseIndexes calls
        // entityClass.getName(), so an unresolved entity ends parsing here.
        if (entityClass == null) {
            return false;
        }
        parseDtoClass();
        parseVoClasses();
        parseFormClass();
        parseConditionFormClass();
        parseIndexes();
        parseInterceptors();

        // The put order fixes callback indexes: getBaseMapper is 0 through getInterceptors at 8,
        // leaving 9 for Object methods and 10 for everything else.
        put("getBaseMapper", this.mapper);
        put("getMapperClass", this.mapperClass);
        put("getEntityClass", this.entityClass);
        put("getDtoClass", this.dtoClass);
        put("getVoClasses", this.voClasses);
        put("getFormClass", this.formClass);
        put("getConditionFormClass", this.conditionFormClass);
        put("getIndexes", this.indexes);
        put("getInterceptors", this.interceptors);
        return true;
    }

    public RepositoryTemplate getTemplate() {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(RepositoryTemplate.class);
        enhancer.setCallbackFilter(getCallbackFilter());
        enhancer.setCallbacks(getCallbacks());
        return (RepositoryTemplate) enhancer.create();
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public Class<?> getDtoClass() {
        return dtoClass;
    }

    public Class<?>[] getVoClasses() {
        return voClasses;
    }

    public Class<?> getFormClass() {
        return formClass;
    }

    public Class<?> getConditionFormClass() {
        return conditionFormClass;
    }

    private void parseMapperClass() {
        // Only JDK dynamic proxies are inspected, and the first interface assignable to BaseMapper
        // is taken; otherwise mapperClass stays null.
        if (Proxy.isProxyClass(this.mapper.getClass())) {
            for (Class<?> anInterface : this.mapper.getClass().getInterfaces()) {
                if (BaseMapper.class.isAssignableFrom(anInterface)) {
                    this.mapperClass = anInterface;
                    return;
                }
            }
        }
    }

    private void parseEntityClass() {
        // Resolves BaseMapper's type argument through the interface hierarchy, so a mapper
        // declared as extending BaseMapper<User> yields User; an unresolvable argument gives null.
        this.entityClass = ResolvableType.forClass(this.mapperClass)
                .as(BaseMapper.class)
                .resolveGeneric(0);
    }

    private void parseDtoClass() {
        dtoClass = Optional.ofNullable(MyBatisTableUtil.getTableInfo(entityClass)).map(TableInfo::getDtoType).orElse(null);
    }

    private void parseVoClasses() {
        voClasses = Optional.ofNullable(MyBatisTableUtil.getTableInfo(entityClass)).map(TableInfo::getVoTypes).orElse(null);
    }

    private void parseFormClass() {
        formClass = Optional.ofNullable(MyBatisTableUtil.getTableInfo(entityClass)).map(TableInfo::getFormType).orElse(null);
    }

    private void parseConditionFormClass() {
        conditionFormClass = Optional.ofNullable(MyBatisTableUtil.getTableInfo(entityClass)).map(TableInfo::getConditionFormType).orElse(null);
    }

    private void parseIndexes() {
        Result<List<TableFieldInfo>> result = new Result<>();
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(entityClass);
        if (tableInfo == null) {
            result.setSuccess(false);
            result.setMessage("tableInfo不能为空, entity:" + entityClass.getName());
            this.indexes = result;
            return;
        }
        Relation relation = AnnotationUtils.findAnnotation(entityClass, Relation.class);
        List<TableFieldInfo> indexes = new ArrayList<>();
        // Without a Relation annotation listing indexes, the primary key alone becomes the index,
        // and a table without one fails.
        if (relation == null || relation.indexes().length == 0) {
            if (tableInfo.getPrimaryFieldInfo() == null) {
                result.setSuccess(false);
                result.setMessage("没有主键,entity:" + entityClass.getName());
                this.indexes = result;
                return;
            }
            indexes.add(tableInfo.getPrimaryFieldInfo());
        } else {
            Set<String> indexString = new HashSet<>(Arrays.asList(relation.indexes()));
            // Fields are picked in field-list order by property name; listed names with no
            // matching field are skipped, so the list can be empty while success is true.
            indexes.addAll(tableInfo.getFieldList()
                    .stream()
                    .filter(tableFieldInfo -> indexString.contains(tableFieldInfo.getProperty()))
                    .collect(Collectors.toList()));
        }
        result.setSuccess(true);
        result.set(indexes);
        this.indexes = result;
    }

    @SuppressWarnings("unchecked")
    private void parseInterceptors() {
        // Keeps beans whose Interceptor value is the entity class or a supertype of it, sorted by
        // Order value ascending, with unannotated beans last at Integer.MAX_VALUE.
        this.interceptors = applicationContext.getBeansWithAnnotation(Interceptor.class).values().stream()
                .filter(bean -> AnnotationUtils.findAnnotation(bean.getClass(), Interceptor.class).value().isAssignableFrom(getEntityClass()))
                .sorted(Comparator.comparingInt(interceptor -> Optional.ofNullable(AnnotationUtils.findAnnotation(interceptor.getClass(), Order.class)).map(Order::value).orElse(Integer.MAX_VALUE)))
                .toArray();
    }

    private void put(String name, Object object) {
        // Reading the size before adding makes the stored index equal the object's position in
        // cache.
        indexMap.put(name, this.cache.size());
        cache.add(object);
    }

    private CallbackFilter getCallbackFilter() {
        return method -> {
            // Matching is by name only, so every overload of a registered name gets the same fixed
            // value.
            if (indexMap.containsKey(method.getName())) {
                return indexMap.get(method.getName());
            } else if (method.getDeclaringClass().equals(Object.class)) {
                return cache.size();
            }
            return cache.size() + 1;
        };
    }

    // Layout: one fixed value per cached entry, then NoOp for Object methods, then a super call for the rest
    private Callback[] getCallbacks() {
        Callback[] callbacks = new Callback[cache.size() + 2];
        int i = 0;
        for (Object o : this.cache) {
            // Each lambda captures its own entry and returns it whatever the arguments; after
            // parse, slot 2 returns entityClass.
            callbacks[i++] = (FixedValue) () -> o;
        }
        callbacks[i++] = NoOp.INSTANCE;
        // Runs the superclass implementation; log(), for one, lands here and returns
        // RepositoryTemplate's logger.
        callbacks[i] = (MethodInterceptor) (obj, method, args, proxy) -> proxy.invokeSuper(obj, args);
        return callbacks;
    }
}
