/*
 * Makes a Spring application context and a RepositoryService reachable through static methods, so
 * code that is not itself a bean can use them. Spring injects both into the instance fields of a
 * managed MPSUtil. The @PostConstruct hook then copies them into static fields, which every static
 * method reads. The first group of methods forwards one to one to the ApplicationContext and the
 * second forwards to RepositoryService. The last group fills in defaults (batch size 1000, inject
 * true, null include and exclude lists), or unpacks a ResolveHolder, before calling the second
 * group.
 */
package com.ly.mybatis.mapperservice.util;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.ResolveHolder;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.RepositoryService;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;

public class MPSUtil {
    
    /**
     * Injection target only: static callers never read it directly, they read
     * repositoryServiceInstance.
     */
    @Resource
    private RepositoryService repositoryService;
    
    /**
     * Follows the same pattern as repositoryService: init reads it once and copies it into
     * applicationContextInstance.
     */
    @Resource
    private ApplicationContext applicationContext;

    /**
     * Stays null until init runs, so any RepositoryService-backed static call made earlier, for
     * example from another bean's constructor, throws NullPointerException.
     */
    private static RepositoryService repositoryServiceInstance;

    /**
     * Every Spring pass-through method below reads this field. If several instances are
     * initialised, the last init call decides which context they all use.
     */
    private static ApplicationContext applicationContextInstance;
    
    // 将注入的 bean 暴露给静态方法使用
    @PostConstruct
    public void init(){
        // init runs after both @Resource fields are populated, which is why the copy happens here
        // and not in a constructor, where the fields would still be null.
        repositoryServiceInstance = repositoryService;
        applicationContextInstance = applicationContext;
    }

    // spring内置

    @Nullable
    public static String getId() {
        return applicationContextInstance.getId();
    }

    public static String getApplicationName() {
        return applicationContextInstance.getApplicationName();
    }

    public static String getDisplayName() {
        return applicationContextInstance.getDisplayName();
    }

    public static long getStartupDate() {
        // The value is the time the context was first loaded, in milliseconds since the epoch.
        return applicationContextInstance.getStartupDate();
    }

    @Nullable
    public static ApplicationContext getParent() {
        // Returns null when this context has no parent, as with a single, non-hierarchical
        // context.
        return applicationContextInstance.getParent();
    }

    public static AutowireCapableBeanFactory getAutowireCapableBeanFactory() throws IllegalStateException {
        return applicationContextInstance.getAutowireCapableBeanFactory();
    }

    public static Environment getEnvironment() {
        return applicationContextInstance.getEnvironment();
    }

    public static boolean containsBeanDefinition(String beanName) {
        // Looks only at this factory's own definitions: it ignores parent factories and singletons
        // registered without a bean definition.
        return applicationContextInstance.containsBeanDefinition(beanName);
    }

    public static int getBeanDefinitionCount() {
        return applicationContextInstance.getBeanDefinitionCount();
    }

    public static String[] getBeanDefinitionNames() {
        return applicationContextInstance.getBeanDefinitionNames();
    }

    public static <T> ObjectProvider<T> getBeanProvider(Class<T> requiredType, boolean allowEagerInit) {
        // With allowEagerInit false, the lookup avoids initialising lazy beans or FactoryBeans
        // just to check their type.
        return applicationContextInstance.getBeanProvider(requiredType, allowEagerInit);
    }

    public static <T> ObjectProvider<T> getBeanProvider(ResolvableType requiredType, boolean allowEagerInit) {
        return applicationContextInstance.getBeanProvider(requiredType, allowEagerInit);
    }

    public static String[] getBeanNamesForType(ResolvableType type) {
        return applicationContextInstance.getBeanNamesForType(type);
    }

    public static String[] getBeanNamesForType(ResolvableType type, boolean includeNonSingletons, boolean allowEagerInit) {
        return applicationContextInstance.getBeanNamesForType(type, includeNonSingletons, allowEagerInit);
    }

    public static String[] getBeanNamesForType(Class<?> type) {
        return applicationContextInstance.getBeanNamesForType(type);
    }

    public static String[] getBeanNamesForType(Class<?> type, boolean includeNonSingletons, boolean allowEagerInit) {
        return applicationContextInstance.getBeanNamesForType(type, includeNonSingletons, allowEagerInit);
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) throws BeansException {
        // The returned map is keyed by bean name, so two beans of the same type appear as two
        // entries.
        return applicationContextInstance.getBeansOfType(type);
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type, boolean includeNonSingletons, boolean allowEagerInit) throws BeansException {
        return applicationContextInstance.getBeansOfType(type, includeNonSingletons, allowEagerInit);
    }

    public static String[] getBeanNamesForAnnotation(Class<? extends Annotation> annotationType) {
        return applicationContextInstance.getBeanNamesForAnnotation(annotationType);
    }

    public static Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) throws BeansException {
        return applicationContextInstance.getBeansWithAnnotation(annotationType);
    }

    @Nullable
    public static <A extends Annotation> A findAnnotationOnBean(String beanName, Class<A> annotationType) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.findAnnotationOnBean(beanName, annotationType);
    }

    @Nullable
    public static <A extends Annotation> A findAnnotationOnBean(String beanName, Class<A> annotationType, boolean allowFactoryBeanInit) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.findAnnotationOnBean(beanName, annotationType, allowFactoryBeanInit);
    }

    public static Object getBean(String name) throws BeansException {
        // Throws NoSuchBeanDefinitionException when no bean has this name.
        return applicationContextInstance.getBean(name);
    }

    public static <T> T getBean(String name, Class<T> requiredType) throws BeansException {
        return applicationContextInstance.getBean(name, requiredType);
    }

    public static Object getBean(String name, Object... args) throws BeansException {
        // The extra args are explicit constructor or factory-method arguments. They only take
        // effect when a new instance is created, as with prototype-scoped beans.
        return applicationContextInstance.getBean(name, args);
    }

    public static <T> T getBean(Class<T> requiredType) throws BeansException {
        // Throws NoUniqueBeanDefinitionException when more than one bean matches and none is
        // marked primary. In that case use getBean(name, type) or getBeansOfType.
        return applicationContextInstance.getBean(requiredType);
    }

    public static <T> T getBean(Class<T> requiredType, Object... args) throws BeansException {
        return applicationContextInstance.getBean(requiredType, args);
    }

    public static <T> ObjectProvider<T> getBeanProvider(Class<T> requiredType) {
        return applicationContextInstance.getBeanProvider(requiredType);
    }

    public static <T> ObjectProvider<T> getBeanProvider(ResolvableType requiredType) {
        return applicationContextInstance.getBeanProvider(requiredType);
    }

    public static boolean containsBean(String name) {
        return applicationContextInstance.containsBean(name);
    }

    public static boolean isSingleton(String name) throws NoSuchBeanDefinitionException {
        // A false result does not imply a prototype bean, since other scopes also return false
        // here; use isPrototype to check that case.
        return applicationContextInstance.isSingleton(name);
    }

    public static boolean isPrototype(String name) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.isPrototype(name);
    }

    public static boolean isTypeMatch(String name, ResolvableType typeToMatch) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.isTypeMatch(name, typeToMatch);
    }

    public static boolean isTypeMatch(String name, Class<?> typeToMatch) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.isTypeMatch(name, typeToMatch);
    }

    @Nullable
    public static Class<?> getType(String name) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.getType(name);
    }

    @Nullable
    public static Class<?> getType(String name, boolean allowFactoryBeanInit) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.getType(name, allowFactoryBeanInit);
    }

    public static String[] getAliases(String name) {
        return applicationContextInstance.getAliases(name);
    }

    @Nullable
    public static BeanFactory getParentBeanFactory() {
        return applicationContextInstance.getParentBeanFactory();
    }

    public static boolean containsLocalBean(String name) {
        // Unlike containsBean, this ignores beans defined only in a parent factory.
        return applicationContextInstance.containsLocalBean(name);
    }

    @Nullable
    public static String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
        // Returns defaultMessage when the code is not found, instead of throwing
        // NoSuchMessageException like the three-argument overload.
        return applicationContextInstance.getMessage(code, args, defaultMessage, locale);
    }

    public static String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
        return applicationContextInstance.getMessage(code, args, locale);
    }

    public static String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
        return applicationContextInstance.getMessage(resolvable, locale);
    }

    public static void publishEvent(ApplicationEvent event) {
        applicationContextInstance.publishEvent(event);
    }

    public static void publishEvent(Object event) {
        // Spring wraps a payload that is not an ApplicationEvent in a PayloadApplicationEvent
        // before listeners see it.
        applicationContextInstance.publishEvent(event);
    }

    /**
     * The type is fully qualified because the simple name Resource is already taken by the
     * javax.annotation.Resource import used on the fields. A pattern such as classpath*: can match
     * many resources, hence the array.
     */
    public static org.springframework.core.io.Resource[] getResources(String locationPattern) throws IOException {
        return applicationContextInstance.getResources(locationPattern);
    }

    public static org.springframework.core.io.Resource getResource(String location) {
        return applicationContextInstance.getResource(location);
    }

    @Nullable
    public static ClassLoader getClassLoader() {
        return applicationContextInstance.getClassLoader();
    }

    // RepositoryService自定内置
    public static <Entity> Result<Entity> update(Object object, Wrapper<Entity> wrapper) {
        // From here to getEntityClass, each method passes its arguments unchanged to
        // RepositoryService, so the behaviour and the contents of each result come from that
        // service.
        return repositoryServiceInstance.update(object, wrapper);
    }

    public static <Entity> ImportBatchResult<Entity> insertOrUpdateBatch(Collection<?> objects, boolean insert, boolean update, int batchSize) {
        return repositoryServiceInstance.insertOrUpdateBatch(objects, insert, update, batchSize);
    }

    public static <Entity> BatchResult<Entity> insertBatch(Collection<?> objects, int batchSize) {
        return repositoryServiceInstance.insertBatch(objects, batchSize);
    }

    public static <Entity> BatchResult<Entity> updateBatch(Collection<?> objects, int batchSize) {
        return repositoryServiceInstance.updateBatch(objects, batchSize);
    }

    public static <Entity> BatchResult<Entity> deleteBatch(Collection<Entity> entities, int batchSize) {
        return repositoryServiceInstance.deleteBatch(entities, batchSize);
    }

    public static <Entity> boolean delete(final Class<?> clazz, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.delete(clazz, wrapper);
    }

    public static boolean delete(Class<?> clazz, Collection<? extends Serializable> ids) {
        return repositoryServiceInstance.delete(clazz, ids);
    }

    public static <Entity> Result<Entity> insertOrUpdate(Object object) {
        return repositoryServiceInstance.insertOrUpdate(object);
    }

    public static <Entity> Result<Entity> insert(Object object) {
        return repositoryServiceInstance.insert(object);
    }

    public static <Entity> Result<Entity> update(Serializable id, Object object) {
        return repositoryServiceInstance.update(id, object);
    }

    public static <Entity> Result<Entity> update(Object object) {
        return repositoryServiceInstance.update(object);
    }

    public static <Dto> Result<Dto> detail(Class<?> clazz, Serializable id, boolean inject, List<String> includes, List<String> excludes) {
        return repositoryServiceInstance.detail(clazz, id, inject, includes, excludes);
    }

    public static <Dto, ConditionForm> Result<Dto> detail(ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        return repositoryServiceInstance.detail(form, inject, includes, excludes);
    }

    public static <Entity, Dto> Result<Dto> detail(final Class<?> clazz, final Wrapper<Entity> wrapper, boolean inject, List<String> includes, List<String> excludes) {
        return repositoryServiceInstance.detail(clazz, wrapper, inject, includes, excludes);
    }

    public static <Entity, Dto> Result<List<Dto>> list(final Class<?> clazz, final Wrapper<Entity> wrapper, boolean inject, List<String> includes, List<String> excludes) {
        return repositoryServiceInstance.list(clazz, wrapper, inject, includes, excludes);
    }

    public static <Dto> Result<List<Dto>> list(Class<?> clazz, Collection<? extends Serializable> ids, boolean inject, List<String> includes, List<String> excludes) {
        return repositoryServiceInstance.list(clazz, ids, inject, includes, excludes);
    }

    public static <Dto, ConditionForm> Result<List<Dto>> list(ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        return repositoryServiceInstance.list(form, inject, includes, excludes);
    }

    public static <Dto, ConditionForm> Result<IPage<Dto>> page(IPage<Dto> page, ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        return repositoryServiceInstance.page(page, form, inject, includes, excludes);
    }

    public static <Entity, Dto> Result<IPage<Dto>> page(Class<?> clazz, IPage<Dto> page, Wrapper<Entity> wrapper, boolean inject, List<String> includes, List<String> excludes) {
        return repositoryServiceInstance.page(clazz, page, wrapper, inject, includes, excludes);
    }

    public static <ConditionForm> long count(ConditionForm form) {
        return repositoryServiceInstance.count(form);
    }

    public static <Entity> long count(final Class<?> clazz, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.count(clazz, wrapper);
    }

    public static boolean isEntity(Object obj) {
        return repositoryServiceInstance.isEntity(obj);
    }

    public static boolean isForm(Object obj) {
        return repositoryServiceInstance.isForm(obj);
    }

    public static boolean isDto(Object obj) {
        return repositoryServiceInstance.isDto(obj);
    }

    public static boolean isConditionForm(Object obj) {
        return repositoryServiceInstance.isConditionForm(obj);
    }

    public static Class<?> getObjectClass(Object obj){
        return repositoryServiceInstance.getObjectClass(obj);
    }
    
    public static <Entity> Class<Entity> getEntityClass(Object obj){
        return repositoryServiceInstance.getEntityClass(obj);
    }

    // RepositoryService trait

    public static <Entity> ImportBatchResult<Entity> insertOrUpdateBatch(Collection<?> objects, int batchSize) {
        // Enables both insert and update, so the service may do either for each object; only the
        // batch size is left to the caller.
        return insertOrUpdateBatch(objects, true, true, batchSize);
    }

    public static <Entity> ImportBatchResult<Entity> insertOrUpdateBatch(Collection<?> objects) {
        // Every batch shortcut below uses a default batch size of 1000; changing the default means
        // editing each of them.
        return insertOrUpdateBatch(objects, 1000);
    }

    public static <Entity> BatchResult<Entity> insertBatch(Collection<?> objects) {
        return insertBatch(objects, 1000);
    }

    public static <Entity> BatchResult<Entity> updateBatch(Collection<?> objects) {
        return updateBatch(objects, 1000);
    }

    public static <Entity> BatchResult<Entity> deleteBatch(Collection<Entity> entities) {
        return deleteBatch(entities, 1000);
    }

    public static <Entity> boolean delete(ResolveHolder<Wrapper<Entity>> holder) {
        // resolveGeneric(0, 0) walks the holder's resolvable type to the first type argument of
        // its first type argument, which is used as the entity class. Spring returns null when
        // that type cannot be resolved, and the null is passed on as the class. Because the held
        // object is statically a Wrapper, this call selects the Class-and-Wrapper delete rather
        // than the id-collection one.
        return delete(holder.getResolveType().resolveGeneric(0, 0), holder.getHolder());
    }

    public static <Dto, ConditionForm> Result<Dto> detail(ConditionForm form) {
        // Defaults are inject true with null includes and excludes. Because form has an unbounded
        // type, only the ConditionForm overload of the four-argument detail applies here.
        return detail(form, true, null, null);
    }

    public static <Entity, Dto> Result<Dto> detail(final Class<?> clazz, final Wrapper<Entity> wrapper) {
        return detail(clazz, wrapper, true, null, null);
    }

    public static <Entity, Dto> Result<Dto> detail(ResolveHolder<Wrapper<Entity>> holder, boolean inject, List<String> includes, List<String> excludes) {
        // Extracts the class the same way as delete(ResolveHolder), then passes the resolved class
        // and the held wrapper to the Class-and-Wrapper detail.
        return detail(holder.getResolveType().resolveGeneric(0, 0), holder.getHolder(), inject, includes, excludes);
    }

    public static <Entity, Dto> Result<Dto> detail(ResolveHolder<Wrapper<Entity>> holder) {
        // Both this holder overload and the ConditionForm overload accept a ResolveHolder. Java
        // picks the holder version as the more specific one, so changing its parameter type would
        // silently route holders down the form path.
        return detail(holder, true, null, null);
    }

    public static <Dto> Result<Dto> detail(Class<?> clazz, Serializable id) {
        // A single-argument call with any object goes to detail(ConditionForm) instead; this id
        // lookup needs both the class and the id.
        return detail(clazz, id, true, null, null);
    }

    public static <Entity, Dto> Result<List<Dto>> list(ResolveHolder<Wrapper<Entity>> holder, boolean inject, List<String> includes, List<String> excludes) {
        // Resolves the entity class from the holder the same way as delete(ResolveHolder), then
        // uses the wrapper-based list.
        return list(holder.getResolveType().resolveGeneric(0, 0), holder.getHolder(), inject, includes, excludes);
    }

    public static <Entity, Dto> Result<List<Dto>> list(ResolveHolder<Wrapper<Entity>> holder) {
        // This call reaches the holder overload rather than list(ConditionForm, ...) because
        // ResolveHolder is the more specific parameter type.
        return list(holder, true, null, null);
    }

    public static <Entity, Dto> Result<List<Dto>> list(Class<?> clazz, Wrapper<Entity> wrapper, boolean inject) {
        // Because wrapper is statically a Wrapper, this selects the wrapper-based list rather than
        // the id-collection one with the same number of arguments.
        return list(clazz, wrapper, inject, null, null);
    }

    public static <Entity, Dto> Result<List<Dto>> list(Class<?> clazz, Wrapper<Entity> wrapper) {
        // Sets inject to true here; the three-argument overload then supplies the null includes
        // and excludes.
        return list(clazz, wrapper, true);
    }

    public static <Dto, ConditionForm> Result<List<Dto>> list(ConditionForm form) {
        return list(form, true, null, null);
    }

    public static <Dto> Result<List<Dto>> list(Class<?> clazz, Collection<? extends Serializable> ids, boolean inject) {
        // Because ids is statically a Collection of Serializable, this reaches the id-based list
        // and not the wrapper one.
        return list(clazz, ids, inject, null, null);
    }

    public static <Dto> Result<List<Dto>> list(Class<?> clazz, Collection<? extends Serializable> ids) {
        // Applies the defaults in two steps: inject true here, then null includes and excludes in
        // the three-argument overload.
        return list(clazz, ids, true);
    }

    public static <Dto, ConditionForm> Result<IPage<Dto>> page(IPage<Dto> page, ConditionForm form) {
        // The form's unbounded type means only the ConditionForm page overload matches. The
        // caller's page object is passed through, and the result wraps an IPage of Dto.
        return page(page, form, true, null, null);
    }

    public static <Entity, Dto> Result<IPage<Dto>> page(IPage<Dto> page, ResolveHolder<Wrapper<Entity>> holder, boolean inject, List<String> includes, List<String> excludes) {
        // The resolved class goes first and the page second, matching the Class-based page
        // signature. Swapping them would not compile, because IPage is not a Class.
        return page(holder.getResolveType().resolveGeneric(0, 0), page, holder.getHolder(), inject, includes, excludes);
    }

    public static <Entity, Dto> Result<IPage<Dto>> page(IPage<Dto> page, ResolveHolder<Wrapper<Entity>> holder) {
        // For a ResolveHolder argument, Java picks this overload over page(IPage, ConditionForm,
        // ...) because the holder parameter is more specific.
        return page(page, holder, true, null, null);
    }

    public static <Entity, Dto> Result<IPage<Dto>> page(Class<?> clazz, IPage<Dto> page, Wrapper<Entity> wrapper, boolean inject) {
        return page(clazz, page, wrapper, inject, null, null);
    }

    public static <Entity, Dto> Result<IPage<Dto>> page(Class<?> clazz, IPage<Dto> page, Wrapper<Entity> wrapper) {
        // Calls the six-argument page directly with inject true and null lists, which gives the
        // same call as going through the four-argument overload.
        return page(clazz, page, wrapper, true, null, null);
    }

    public static <Entity> long count(ResolveHolder<Wrapper<Entity>> holder) {
        // Takes the entity class from generic path 0,0 of the holder's type, as in
        // delete(ResolveHolder). A call such as count(holder) lands here rather than in
        // count(ConditionForm) because ResolveHolder is more specific.
        return count(holder.getResolveType().resolveGeneric(0, 0), holder.getHolder());
    }

}
