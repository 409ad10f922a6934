/*
 * Default CRUD, query, Excel export and Excel import operations for one entity type, written once
 * as interface defaults so an implementing bean only binds the four type parameters. Each method
 * hands its argument to a static MPSUtil call that returns a Result. A failed Result becomes a
 * RuntimeException through exception(), so callers get either the payload directly or an
 * exception. Id-based calls take the entity class from getEntityClass, which reads the
 * implementing class's generic arguments. Export reuses list(), and import sends converted rows to
 * MPSUtil.insertOrUpdateBatch.
 */
package com.ly.mybatis.mapperservice.service;

import cn.afterturn.easypoi.excel.entity.ImportParams;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.util.MPSExcelUtil;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.GenericTypeResolver;
import org.springframework.transaction.annotation.Transactional;

public interface BaseService<Entity, Vo, Form, ConditionForm> {

    /**
     * Resolves Entity, the first of the four type arguments, from the runtime class. If the
     * implementing class leaves the arguments unresolved, Spring returns null and requireNonNull
     * throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    default Class<Entity> getEntityClass() {
        return (Class<Entity>) Objects
                .requireNonNull(GenericTypeResolver.resolveTypeArguments(getClass(),
                        BaseService.class))[0];
    }

    /**
     * Throws rather than returns, so the throw written at each call site is never reached. The
     * return type lets callers write throw exception(msg) so the compiler treats the branch as
     * ending. An implementation can override this default to raise its own exception type.
     */
    default RuntimeException exception(String msg) {
        throw new RuntimeException(msg);
    }

    @Transactional
    default Entity save(Form form) {
        Result<Entity> result = MPSUtil.insert(form);
        // Success is checked before get(), so an unsuccessful insert surfaces its message as an
        // exception instead of handing back the Result's payload.
        if (!result.isSuccess()) {
            throw exception(result.getMessage());
        }
        return result.get();
    }

    @Transactional
    default boolean delete(Collection<String> ids) {
        // Unlike save and update, the boolean from MPSUtil is returned as is and no exception is
        // raised here.
        return MPSUtil.delete(getEntityClass(), ids);
    }

    @Transactional
    default Entity update(String id, Form form) {
        Result<Entity> result = MPSUtil.update(id, form);
        if (!result.isSuccess()) {
            throw exception(result.getMessage());
        }
        return result.get();
    }

    default IPage<Vo> page(Page<Vo> page, ConditionForm form) {
        Result<IPage<Vo>> result = MPSUtil.page(page, form);
        if (!result.isSuccess()) {
            throw exception(result.getMessage());
        }
        return result.get();
    }

    default List<Vo> list(ConditionForm form) {
        Result<List<Vo>> result = MPSUtil.list(form);
        if (!result.isSuccess()) {
            throw exception(result.getMessage());
        }
        return result.get();
    }

    default Vo detail(String id) {
        // An id alone does not name the entity, so the entity class resolved from the type
        // arguments is passed along with it; the overload below passes only the form.
        Result<Vo> result = MPSUtil.detail(getEntityClass(), id);
        if (!result.isSuccess()) {
            throw exception(result.getMessage());
        }
        return result.get();
    }

    default Vo detail(ConditionForm form) {
        Result<Vo> result = MPSUtil.detail(form);
        if (!result.isSuccess()) {
            throw exception(result.getMessage());
        }
        return result.get();
    }

    default <E> void export(HttpServletResponse response, String name, Supplier<List<ExcelFieldSelector>> selectorSupplier, Class<E> excelClass, Function<Vo, E> convertor, ConditionForm form) {
        // Rows come from list(form), mapped through convertor on a parallel stream.
        // Collectors.toList keeps encounter order, so row order matches list order. A null
        // selector supplier or a null list is passed on as null, and name is used for both of the
        // first two arguments.
        MPSExcelUtil.exportExcel(name, name, excelClass,
                Optional.ofNullable(selectorSupplier).map(Supplier::get).orElse(null),
                Optional.ofNullable(list(form)).map(vos -> vos.parallelStream().map(convertor).collect(Collectors.toList())).orElse(null),
                response);
    }

    default <E> void exportTemplate(HttpServletResponse response, String name, Supplier<List<ExcelFieldSelector>> selectorSupplier, Class<E> excelClass) {
        // Same call as export, but with null in place of the rows.
        MPSExcelUtil.exportExcel(name, name, excelClass,
                Optional.ofNullable(selectorSupplier).map(Supplier::get).orElse(null),
                null,
                response);
    }

    @Transactional
    default <E> void importExcel(InputStream inputStream, Class<E> excelClass, Function<E, Form> convertor) {
        ImportParams importParams = new ImportParams();
        // The callback gets a collection of parsed rows, converts each to a Form on a parallel
        // stream and writes them together with insertOrUpdateBatch. It throws a RuntimeException
        // as soon as the batch result reports one or more failures.
        MPSExcelUtil.importExcel(importParams, inputStream, excelClass, es -> {
            List<Form> forms = es.parallelStream().map(convertor).collect(Collectors.toList());
            ImportBatchResult<Object> result = MPSUtil.insertOrUpdateBatch(forms);
            if (result.getFailCount() > 0) {
                throw exception("excel上传错误");
            }
        });
    }
}
