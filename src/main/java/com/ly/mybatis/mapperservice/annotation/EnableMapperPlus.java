/*
 * Putting this on a configuration class, or on another annotation, imports RepositoryService and
 * MPSUtil as Spring beans. That builds the entity handler registry and places MPSUtil, whose
 * static methods BaseService calls, in the context.
 */
package com.ly.mybatis.mapperservice.annotation;

import com.ly.mybatis.mapperservice.service.RepositoryService;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Import({RepositoryService.class, MPSUtil.class})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
public @interface EnableMapperPlus {
}
