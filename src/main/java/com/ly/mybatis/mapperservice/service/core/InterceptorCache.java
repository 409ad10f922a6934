/*
 * Builds and caches, per class, lists of public methods that serve as interceptor hooks, keyed by
 * nine phase names. produce builds the map for a class: classes without @Interceptor, found
 * through Spring's AnnotationUtils.findAnnotation, get nine empty lists. Otherwise each public
 * method is sorted into before and post lists for insert, update, delete and wrapper, plus an
 * inject list, using the annotation's prefixes, case-insensitive name patterns and per-operation
 * enable flags. Each list is then reordered by the annotation's order arrays, and the getters read
 * one list from get(clazz).
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.util.ReflectUtil;

import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.holder.CacheHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * 拦截器缓存
 * 以class为key, 缓存所有Interceptor类的拦截器方法
 */
public class InterceptorCache extends CacheHolder<Class<?>, Map<String, List<Method>>> {
    /**
     * The keys of the map that produce returns; each getter reads one of them.
     */
    public static final String BEFORE_INSERT = "before_insert";
    public static final String POST_INSERT = "post_insert";
    public static final String BEFORE_UPDATE = "before_update";
    public static final String POST_UPDATE = "post_update";
    public static final String BEFORE_DELETE = "before_delete";
    public static final String POST_DELETE = "post_delete";
    public static final String BEFORE_WRAPPER = "before_wrapper";
    public static final String POST_WRAPPER = "post_wrapper";
    public static final String INJECT = "inject";
    /**
     * The single shared instance returned by getInstance.
     */
    private final static InterceptorCache instance = new InterceptorCache();

    public static InterceptorCache getInstance() {
        return instance;
    }

    /**
     * produce puts every key, so for its maps these getters return a list, possibly empty, and
     * never a missing entry.
     */
    public List<Method> getBeforeInserts(Class<?> clazz) {
        return get(clazz).get(BEFORE_INSERT);
    }

    public List<Method> getPostInserts(Class<?> clazz) {
        return get(clazz).get(POST_INSERT);
    }

    public List<Method> getBeforeUpdates(Class<?> clazz) {
        return get(clazz).get(BEFORE_UPDATE);
    }

    public List<Method> getPostUpdates(Class<?> clazz) {
        return get(clazz).get(POST_UPDATE);
    }

    public List<Method> getBeforeDeletes(Class<?> clazz) {
        return get(clazz).get(BEFORE_DELETE);
    }

    public List<Method> getPostDeletes(Class<?> clazz) {
        return get(clazz).get(POST_DELETE);
    }

    public List<Method> getBeforeWrappers(Class<?> clazz) {
        return get(clazz).get(BEFORE_WRAPPER);
    }

    public List<Method> getPostWrappers(Class<?> clazz) {
        return get(clazz).get(POST_WRAPPER);
    }

    public List<Method> getInjects(Class<?> clazz) {
        return get(clazz).get(INJECT);
    }

    @Override
    public Map<String, List<Method>> produce(Class<?> key) {
        // All nine keys are added up front so that processHelper and the getters always find a
        // list, even for classes without the annotation.
        Map<String, List<Method>> interceptors = new HashMap<>();
        interceptors.put(BEFORE_INSERT, new ArrayList<>());
        interceptors.put(POST_INSERT, new ArrayList<>());
        interceptors.put(BEFORE_UPDATE, new ArrayList<>());
        interceptors.put(POST_UPDATE, new ArrayList<>());
        interceptors.put(BEFORE_DELETE, new ArrayList<>());
        interceptors.put(POST_DELETE, new ArrayList<>());
        interceptors.put(BEFORE_WRAPPER, new ArrayList<>());
        interceptors.put(POST_WRAPPER, new ArrayList<>());
        interceptors.put(INJECT, new ArrayList<>());
        Interceptor interceptor = AnnotationUtils.findAnnotation(key, Interceptor.class);
        if (interceptor != null) {
            // Only public methods are scanned; other methods are never registered as hooks.
            Method[] methods = ReflectUtil.getPublicMethods(key);
            for (Method method : methods) {
                processInterceptors(interceptor, method, interceptors);
            }
            // Ordering runs once, after every method has been sorted into its lists.
            processOrder(interceptor, interceptors);
        }
        return interceptors;
    }

    private void processInterceptors(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        // Each method is tested against every operation, so one method can land in several lists,
        // for example when its name matches both the insert and the update pattern.
        processInsert(interceptor, method, interceptors);
        processUpdate(interceptor, method, interceptors);
        processDelete(interceptor, method, interceptors);
        processWrapper(interceptor, method, interceptors);
        processInject(interceptor, method, interceptors);
    }

    private void processInsert(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        processHelper(interceptor.insert(), interceptor.beforePrefix(), interceptor.postPrefix(), interceptor.insertPattern(), method, interceptors.get(BEFORE_INSERT), interceptors.get(POST_INSERT));
    }

    private void processUpdate(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        processHelper(interceptor.update(), interceptor.beforePrefix(), interceptor.postPrefix(), interceptor.updatePattern(), method, interceptors.get(BEFORE_UPDATE), interceptors.get(POST_UPDATE));
    }

    private void processDelete(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        processHelper(interceptor.delete(), interceptor.beforePrefix(), interceptor.postPrefix(), interceptor.deletePattern(), method, interceptors.get(BEFORE_DELETE), interceptors.get(POST_DELETE));
    }

    private void processWrapper(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        processHelper(interceptor.wrapper(), interceptor.beforePrefix(), interceptor.postPrefix(), interceptor.wrapperPattern(), method, interceptors.get(BEFORE_WRAPPER), interceptors.get(POST_WRAPPER));
    }

    private void processInject(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        // The prefix test is case-sensitive while the pattern test is not and may match anywhere
        // in the name; with prefix "inject" and pattern "user", "injectUserId" is accepted but
        // "InjectUser" is not.
        if (interceptor.inject() && method.getName().startsWith(interceptor.injectPrefix()) && method.getName().toUpperCase().contains(interceptor.injectPattern().toUpperCase())) {
            interceptors.get(INJECT).add(method);
        }
    }

    private void processOrder(Interceptor interceptor, Map<String, List<Method>> interceptors) {
        // Each order array becomes a map from name to position, e.g. {"b","a"} gives b→0, a→1;
        // Collectors.toMap throws on a repeated name, which makes produce fail.
        Map<String, Integer> insertOrder = IntStream.range(0, interceptor.insertOrder().length).boxed().collect(Collectors.toMap(i -> interceptor.insertOrder()[i], Function.identity()));
        Map<String, Integer> updateOrder = IntStream.range(0, interceptor.updateOrder().length).boxed().collect(Collectors.toMap(i -> interceptor.updateOrder()[i], Function.identity()));
        Map<String, Integer> deleteOrder = IntStream.range(0, interceptor.deleteOrder().length).boxed().collect(Collectors.toMap(i -> interceptor.deleteOrder()[i], Function.identity()));
        Map<String, Integer> wrapperOrder = IntStream.range(0, interceptor.wrapperOrder().length).boxed().collect(Collectors.toMap(i -> interceptor.wrapperOrder()[i], Function.identity()));
        Map<String, Integer> injectOrder = IntStream.range(0, interceptor.injectOrder().length).boxed().collect(Collectors.toMap(i -> interceptor.injectOrder()[i], Function.identity()));
        // The before and post lists of one operation share the same order map.
        interceptors.put(BEFORE_INSERT, order(insertOrder, interceptors.get(BEFORE_INSERT)));
        interceptors.put(POST_INSERT, order(insertOrder, interceptors.get(POST_INSERT)));
        interceptors.put(BEFORE_UPDATE, order(updateOrder, interceptors.get(BEFORE_UPDATE)));
        interceptors.put(POST_UPDATE, order(updateOrder, interceptors.get(POST_UPDATE)));
        interceptors.put(BEFORE_DELETE, order(deleteOrder, interceptors.get(BEFORE_DELETE)));
        interceptors.put(POST_DELETE, order(deleteOrder, interceptors.get(POST_DELETE)));
        interceptors.put(BEFORE_WRAPPER, order(wrapperOrder, interceptors.get(BEFORE_WRAPPER)));
        interceptors.put(POST_WRAPPER, order(wrapperOrder, interceptors.get(POST_WRAPPER)));
        interceptors.put(INJECT, order(injectOrder, interceptors.get(INJECT)));
    }

    // methods not named in the order list are placed after all listed ones
    private List<Method> order(Map<String, Integer> orders, List<Method> orderList) {
        // The sort is stable, so methods with equal rank keep their scan order, and overloads
        // share a rank by name; with order {"b","a"} and methods [a, c, b], the ranks are a=1,
        // c=2, b=0, giving [b, a, c].
        return orderList.parallelStream().sorted(Comparator.comparingInt(m -> orders.getOrDefault(m.getName(), orders.size()))).collect(Collectors.toList());
    }

    /**
     * When the operation's flag is false nothing is added; the two prefix tests are independent,
     * so a name that starts with both prefixes goes into both lists.
     */
    private void processHelper(boolean flag, String beforePrefix, String postPrefix, String pattern, Method method, List<Method> befores, List<Method> posts) {
        if (flag) {
            // With beforePrefix "before" and pattern "insert", "beforeInsertUser" is added to
            // befores, while "beforeSave" is not.
            if (method.getName().startsWith(beforePrefix) && method.getName().toUpperCase().contains(pattern.toUpperCase())) {
                befores.add(method);
            }
            if (method.getName().startsWith(postPrefix) && method.getName().toUpperCase().contains(pattern.toUpperCase())) {
                posts.add(method);
            }
        }
    }
}
