/*
 * Default read methods of a generic MyBatis-Plus mapper service, built on the mapper, interceptors
 * and form-to-wrapper conversion that Base provides. Form overloads copy the condition form onto a
 * fresh entity, seed a QueryWrapper with it and pass that to wrapperByForm. They then delegate to
 * the wrapper overloads. Wrapper overloads let every interceptor adjust the wrapper in two ordered
 * passes, run the query through getBaseMapper(), wrap each row in an InjectModel with the DTO
 * class, and let interceptors inject related data. The detail, list and page methods then unwrap
 * each InjectModel into a Dto. Failures come back as a Result with a false success flag and the
 * root-cause message, not as exceptions; count reports them as 0.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.conditions.AbstractLambdaWrapper;
import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;
import com.ly.mybatis.mapperservice.model.InjectModel;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;

public interface Select<Mapper extends BaseMapper<Entity>,
        Entity, Dto, Form, ConditionForm> extends Base<Mapper, Entity, Dto, Form, ConditionForm> {

    /**
     * 统计
     *
     * @param form 字段
     * @return 数量
     */
    default long count(ConditionForm form) {
        // The fresh entity receives the form's matching non-null properties, with copy errors
        // ignored. It seeds the QueryWrapper, and wrapperByForm may add form-specific conditions.
        // A null, empty or failed wrapper Result returns 0 without querying, so callers cannot
        // tell "no rows" from "no usable condition".
        try {
            Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
            BeanUtil.copyProperties(form, entity,
                    CopyOptions.create()
                            .ignoreError()
                            .ignoreNullValue());
            Result<QueryWrapper<Entity>> wrapperResult = wrapperByForm(new QueryWrapper<>(entity), form);
            if (wrapperResult == null || wrapperResult.isEmpty()) {
                return 0;
            } else if (!wrapperResult.isSuccess()) {
                return 0;
            }
            // SqlHelper.retCount turns the mapper's Long into a primitive, treating a null count
            // as 0.
            return SqlHelper.retCount(getBaseMapper().selectCount(wrapperResult.get()));
        } catch (Exception e) {
            // Any failure, including reflection or copy errors, is printed and reported as 0
            // rather than thrown.
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 统计
     *
     * @param wrapper wrapper
     * @return 数量
     */
    default long count(Wrapper<Entity> wrapper) {
        // The wrapper is used as given: no interceptor hooks run here, unlike listModel and
        // pageModel, and any exception becomes 0 without being logged.
        try {
            return SqlHelper.retCount(getBaseMapper().selectCount(wrapper));
        } catch (Exception e) {
            return 0;
        }
    }

    /* detailModel */

    /**
     * 查询（根据id 返回注入数据的Model）
     *
     * @param id       主键ID
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体
     */
    default Result<InjectModel> detailModel(Serializable id, ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        // The form is not used for the lookup and is only handed to the inject interceptors.
        // Wrapper interceptors are not applied to a lookup by id.
        Result<InjectModel> result = new Result<>();
        try {
            Entity entity = getBaseMapper().selectById(id);
            if (entity == null) {
                // A missing row is thrown inside the try so the catch below turns it into a failed
                // Result carrying this message.
                throw new RuntimeException("数据库不存在该数据");
            }
            InjectModel injectModel = new InjectModel(entity, getDtoClass());
            result.set(injectModel);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        // The failure path never stores a value, so injection only runs after a row was found.
        // Each interceptor gets a one-element list so it can share the list-based inject hook.
        if (!result.isEmpty() && inject){
            Object[] interceptors = getInterceptors();
            for (Object interceptor: interceptors) {
                interceptInject(interceptor, Collections.singletonList(result.get()), form, inject, includes, excludes);
            }
        }
        return result;
    }


    /**
     * 查询（根据filed 返回注入数据的Model）
     *
     * @param form     字段
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体
     */
    default Result<InjectModel> detailModel(ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        // Spring's BeanUtils copies every matching readable property, null values included, unlike
        // the hutool copy used by the other form overloads. It also runs outside any try, so a
        // copy or construction exception propagates to the caller.
        Result<InjectModel> result = new Result<>();
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtils.copyProperties(form, entity);
        Result<QueryWrapper<Entity>> wrapperResult = wrapperByForm(new QueryWrapper<>(entity), form);
        // Unlike listModel, a missing wrapper is reported as a failure here, because a detail
        // lookup without conditions has no single row to return.
        if (wrapperResult == null || wrapperResult.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("无法获取wrapper");
        } else {
            if (wrapperResult.isSuccess()) {
                result = detailModel(wrapperResult.get(), form, inject, includes, excludes);
            } else {
                result.setSuccess(false);
                result.setMessage(wrapperResult.getMessage());
            }
        }
        return result;
    }

    /**
     * 查询（根据filed 返回注入数据的Model）
     *
     * @param wrapper  wrapper
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体
     */
    default Result<InjectModel> detailModel(Wrapper<Entity> wrapper, ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        // All matching rows are fetched through listModel, so wrapper interceptors and injection
        // run on every row even though only the first is kept.
        Result<List<InjectModel>> list = listModel(wrapper, form, inject, includes, excludes);
        Result<InjectModel> result = new Result<>();
        if (list.isSuccess()) {
            // Zero rows gives a failed Result with a null value and no message. Callers that
            // unwrap the value must check success first.
            if (list.get().isEmpty()) {
                result.setSuccess(false);
                result.set(null);
            } else {
                // With several rows the first is still stored, but success is set to false. For
                // example, three matches give row one plus the "不止一条记录" message.
                result.set(list.get().get(0));
                if (list.get().size() > 1) {
                    result.setSuccess(false);
                    result.setMessage("不止一条记录");
                }
            }
        } else {
            result.setSuccess(false);
            result.setMessage(list.getMessage());
        }
        return result;
    }

    /* listModel  */

    /**
     * 查询列表（返回实体）
     *
     * @param ids      Collection<? extends Serializable> ids
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体列表
     */
    default Result<List<InjectModel>> listModel(Collection<? extends Serializable> ids, ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        // The primary-key column name comes from the table metadata of the entity class. The ids
        // become a single IN condition and go through the full wrapper path, so interceptors and
        // injection apply as for any other list.
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        QueryWrapper<Entity> wrapper = new QueryWrapper<>();
        wrapper.in(tableInfo.getPrimaryFieldInfo().getColumn(), ids);
        return listModel(wrapper, form, inject, includes, excludes);
    }

    /**
     * 查询列表（filed 返回实体）
     *
     * @param form     字段
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体列表
     */
    default Result<List<InjectModel>> listModel(ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        // Copying the form skips null values and copy errors, so entity fields the form leaves
        // null stay at their defaults and do not become wrapper conditions.
        Result<List<InjectModel>> result = new Result<>();
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity,CopyOptions.create()
                .ignoreError()
                .ignoreNullValue());
        Result<QueryWrapper<Entity>> wrapperResult = wrapperByForm(new QueryWrapper<Entity>(entity), form);
        // No usable wrapper means nothing to query. This returns success with an empty list
        // instead of querying the whole table.
        if (wrapperResult == null || wrapperResult.isEmpty()) {
            result.setSuccess(true);
            result.set(new LinkedList<>());
        } else {
            if (wrapperResult.isSuccess()) {
                result = listModel(wrapperResult.get(), form, inject, includes, excludes);
            } else {
                result.setSuccess(false);
                result.setMessage(wrapperResult.getMessage());
            }
        }
        return result;
    }

    /**
     * 查询列表（wrapper 返回实体）
     *
     * @param wrapper  wrapper
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体列表
     */
    default Result<List<InjectModel>> listModel(Wrapper<Entity> wrapper, ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        // Without a wrapper this selects every row that the interceptors leave unfiltered.
        Result<List<InjectModel>> result = new Result<>();
        try {
            Object[] interceptors = getInterceptors();
            if (wrapper == null) {
                wrapper = new QueryWrapper<>();
            }
            // The entity class is set explicitly because a wrapper built from conditions alone may
            // not carry it, and interceptors or lambda column resolution may need it.
            if (wrapper instanceof AbstractWrapper) {
                AbstractWrapper<Entity, ?, ?> w = (AbstractWrapper<Entity, ?, ?>) wrapper;
                w.setEntityClass(getEntityClass());
            }

            // In MyBatis-Plus, lambda() returns a lambda view over the same condition state, so a
            // condition added through either argument reaches the query. Every interceptor's
            // true-phase hook runs before any false-phase hook; merging the two loops would
            // interleave the phases.
            if (wrapper instanceof QueryWrapper) {
                QueryWrapper<Entity> w = (QueryWrapper<Entity>) wrapper;
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, w, w.lambda(), form, true);
                }
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, w, w.lambda(), form, false);
                }
            } else if (wrapper instanceof UpdateWrapper) {
                UpdateWrapper<Entity> w = (UpdateWrapper<Entity>) wrapper;
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, w, w.lambda(), form, true);
                }
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, w, w.lambda(), form, false);
                }
            } else if (wrapper instanceof AbstractLambdaWrapper) {
                AbstractLambdaWrapper<Entity, ?> w = (AbstractLambdaWrapper<Entity, ?>) wrapper;
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, null, w, form, true);
                }
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, null, w, form, false);
                }
            }

            List<Entity> entities = getBaseMapper().selectList(wrapper);
            // Mapping with a parallel stream and collecting to a list keeps the row order of the
            // query. The InjectModel constructions may run on several threads.
            List<InjectModel> injectModels= entities.parallelStream()
                    .map(entity -> new InjectModel(entity,getDtoClass())).collect(Collectors.toList());
            // Inject hooks run only when there are rows and injection is requested. Every
            // interceptor sees the same mutable list in array order, so a later interceptor sees
            // an earlier one's changes.
            if (!injectModels.isEmpty() && inject){
                for (Object interceptor: interceptors) {
                    interceptInject(interceptor,injectModels,form,inject,includes,excludes);
                }
            }
            result.set(injectModels);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
            // On failure the value is an empty list rather than null, so Dto wrappers and other
            // callers can stream it safely.
            result.set(new ArrayList<>());
        }
        return result;
    }

    /* pageModel */

    /**
     * 分页查询（filed 返回实体 ）
     *
     * @param page     page
     * @param form     字段
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体分页
     */
    default Result<IPage<InjectModel>> pageModel(IPage page, ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        // Page is raw here, so its element type is not checked. The fallback page echoes the
        // requested current page and size with a total of 0.
        Result<IPage<InjectModel>> result = new Result<>();
        IPage<InjectModel> defaultPage = new Page<>(page.getCurrent(), page.getSize(), 0);
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity,CopyOptions.create()
                .ignoreError()
                .ignoreNullValue());
        Result<QueryWrapper<Entity>> wrapperResult = wrapperByForm(new QueryWrapper<>(entity), form);
        // A missing wrapper yields success with the empty fallback page and no query, mirroring
        // listModel.
        if (wrapperResult == null || wrapperResult.isEmpty()) {
            result.setSuccess(true);
            result.set(defaultPage);
        } else {
            if (wrapperResult.isSuccess()) {
                result = pageModel(page, wrapperResult.get(), form, inject, includes, excludes);
            } else {
                result.setSuccess(false);
                result.setMessage(wrapperResult.getMessage());
            }
        }
        return result;
    }

    /**
     * 分页查询（wrapper 返回实体）
     *
     * @param page     page
     * @param wrapper  wrapper
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体分页
     */
    default Result<IPage<InjectModel>> pageModel(IPage page, Wrapper<Entity> wrapper, ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        Result<IPage<InjectModel>> result = new Result<>();
        try {
            // A new entity-typed Page carries only the caller's current page, size and order
            // items. The caller's page object is never filled; results are returned in a
            // separately built page.
            Page<Entity> search = new Page<>(page.getCurrent(), page.getSize());
            search.setOrders(page.orders());
            Object[] interceptors = getInterceptors();
            // The same null default, entity-class setting and two-phase interceptor order as
            // listModel apply, so both paths filter rows identically.
            if (wrapper == null) {
                wrapper = new QueryWrapper<>();
            }
            if (wrapper instanceof AbstractWrapper) {
                AbstractWrapper<Entity, ?, ?> w = (AbstractWrapper<Entity, ?, ?>) wrapper;
                w.setEntityClass(getEntityClass());
            }
            if (wrapper instanceof QueryWrapper) {
                QueryWrapper<Entity> w = (QueryWrapper<Entity>) wrapper;
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, w, w.lambda(), form, true);
                }
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, w, w.lambda(), form, false);
                }
            } else if (wrapper instanceof UpdateWrapper) {
                UpdateWrapper<Entity> w = (UpdateWrapper<Entity>) wrapper;
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, w, w.lambda(), form, true);
                }
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, w, w.lambda(), form, false);
                }
            } else if (wrapper instanceof AbstractLambdaWrapper) {
                AbstractLambdaWrapper<Entity, ?> w = (AbstractLambdaWrapper<Entity, ?>) wrapper;
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, null, w, form, true);
                }
                for (Object interceptor : interceptors) {
                    interceptWrapper(interceptor, null, w, form, false);
                }
            }

            // The mapper fills the search page's records and total. The returned page copies
            // current, size and total from it so the numbers describe the query actually run.
            Page<Entity> p = getBaseMapper().selectPage(search, wrapper);
            Page<InjectModel> injectModelPage = new Page<>(p.getCurrent(), p.getSize(), p.getTotal());

            List<InjectModel> injectModels = p.getRecords().parallelStream()
                    .map(entity -> new InjectModel(entity,getDtoClass())).collect(Collectors.toList());

            // Injection runs once over the whole page's records, not row by row. It is skipped
            // when the page is empty or injection is off.
            if (!injectModels.isEmpty() && inject){
                for (Object interceptor: interceptors) {
                    interceptInject(interceptor,injectModels,form,inject,includes,excludes);
                }
            }
            injectModelPage.setRecords(injectModels);
            result.set(injectModelPage);
            result.setSuccess(true);
        } catch (Exception e) {
            // Unlike listModel, no fallback value is stored on failure. The Dto-level page methods
            // substitute their own empty page.
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return result;
    }

    /* detail */

    /**
     * 查询（根据id 返回注入数据的Dto）
     *
     * @param id       主键ID
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体
     */
    default Result<Dto> detail(Serializable id, boolean inject, List<String> includes, List<String> excludes) {
        // The form is null, so interceptors that read the form get nothing on this path.
        Result<Dto> result = new Result<>();
        Result<InjectModel> modelResult = detailModel(id,null, inject, includes, excludes);
        if (!modelResult.isSuccess()) {
            result.setSuccess(false)
                    .setMessage(modelResult.getMessage());
        } else {
            // This branch is reached only when detailModel reported success, which in the by-id
            // path means a row was found. getInject() unwraps the model into the Dto type.
            result.setSuccess(true)
                    .set(modelResult.get().getInject());
        }
        return result;
    }


    /**
     * 查询（根据filed 返回注入数据的Dto）
     *
     * @param form     字段
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体
     */
    default Result<Dto> detail(ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        Result<Dto> result = new Result<>();
        // A failure from the form path, such as a missing wrapper or several matching rows, keeps
        // only its message. Any partially found row is dropped.
        Result<InjectModel> modelResult = detailModel(form, inject, includes, excludes);
        if (!modelResult.isSuccess()) {
            result.setSuccess(false)
                    .setMessage(modelResult.getMessage());
        } else {
            result.setSuccess(true)
                    .set(modelResult.get().getInject());
        }
        return result;
    }

    /**
     * 查询（根据filed 返回注入数据的Dto）
     *
     * @param wrapper  wrapper
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return 实体
     */
    default Result<Dto> detail(Wrapper<Entity> wrapper, boolean inject, List<String> includes, List<String> excludes) {
        Result<Dto> result = new Result<>();
        // This goes through detailModel and listModel, so a wrapper matching more than one row
        // fails here even though a first row was found.
        Result<InjectModel> modelResult = detailModel(wrapper,null, inject, includes, excludes);
        if (!modelResult.isSuccess()) {
            result.setSuccess(false)
                    .setMessage(modelResult.getMessage());
        } else {
            result.setSuccess(true)
                    .set(modelResult.get().getInject());
        }
        return result;
    }

    /* list */

    /**
     * 查询列表（返回Dto）
     *
     * @param ids      Collection<? extends Serializable> ids
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return Dto列表
     */
    default Result<List<Dto>> list(Collection<? extends Serializable> ids, boolean inject, List<String> includes, List<String> excludes) {
        Result<List<Dto>> result = new Result<>();
        // A null form means ids are the only selection input apart from interceptor conditions.
        Result<List<InjectModel>> modelResult = listModel(ids,null, inject, includes, excludes);
        if (!modelResult.isSuccess()) {
            // Failure still yields an empty list, so callers iterating the value need no null
            // check.
            result.setSuccess(false)
                    .setMessage(modelResult.getMessage())
                    .set(new ArrayList<>());
            return result;
        }
        // Each InjectModel is unwrapped to its Dto in the original row order, which collecting a
        // parallel stream to a list preserves.
        result.setSuccess(true)
                .set(modelResult.get().parallelStream()
                        .map(injectModel -> injectModel.<Dto>getInject())
                        .collect(Collectors.toList()));
        return result;
    }

    /**
     * 查询列表（filed 返回Dto）
     *
     * @param form     字段
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return Dto列表
     */
    default Result<List<Dto>> list(ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        Result<List<Dto>> result = new Result<>();
        // An empty or failed form conversion follows listModel's rules: no conditions gives
        // success with no rows, and a failed conversion gives this failure branch.
        Result<List<InjectModel>> modelResult = listModel(form, inject, includes, excludes);
        if (!modelResult.isSuccess()) {
            result.setSuccess(false)
                    .setMessage(modelResult.getMessage())
                    .set(new ArrayList<>());
            return result;
        }
        result.setSuccess(true)
                .set(modelResult.get().parallelStream()
                        .map(injectModel -> injectModel.<Dto>getInject())
                        .collect(Collectors.toList()));
        return result;
    }

    /**
     * 查询列表（接收默认 Wrapper 返回Dto）
     *
     * @param wrapper  wrapper
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return Dto列表
     */
    default Result<List<Dto>> list(Wrapper<Entity> wrapper, boolean inject, List<String> includes, List<String> excludes) {
        Result<List<Dto>> result = new Result<>();
        // Interceptor hooks receive a null form on this path.
        Result<List<InjectModel>> modelResult = listModel(wrapper,null, inject, includes, excludes);
        if (!modelResult.isSuccess()) {
            result.setSuccess(false)
                    .setMessage(modelResult.getMessage())
                    .set(new ArrayList<>());
            return result;
        }
        result.setSuccess(true)
                .set(modelResult.get().parallelStream()
                        .map(injectModel -> injectModel.<Dto>getInject())
                        .collect(Collectors.toList()));
        return result;
    }

    /* page */

    /**
     * 分页查询（filed 返回Dto）
     *
     * @param page     page
     * @param form     字段
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return Dto分页
     */
    default Result<IPage<Dto>> page(IPage<Dto> page, ConditionForm form, boolean inject, List<String> includes, List<String> excludes) {
        Result<IPage<Dto>> result = new Result<>();
        // On failure the caller sees a page echoing its requested current page and size with zero
        // total and no records.
        IPage<Dto> defaultPage = new Page<>(page.getCurrent(), page.getSize(), 0);
        // The typed IPage<Dto> is passed into the raw IPage parameter of pageModel; only its
        // current page, size and orders are read there.
        Result<IPage<InjectModel>> modelResult = pageModel(page, form, inject, includes, excludes);
        if (!modelResult.isSuccess()) {
            result.setSuccess(false)
                    .setMessage(modelResult.getMessage())
                    .set(defaultPage);
            return result;
        }
        // The Dto page is rebuilt from the model page's numbers, not from the request, so current,
        // size and total reflect the query that ran.
        Page<Dto> p = new Page<>(modelResult.get().getCurrent(), modelResult.get().getSize(), modelResult.get().getTotal());
        p.setRecords(modelResult.get().getRecords().parallelStream()
                .map(injectModel -> injectModel.<Dto>getInject())
                .collect(Collectors.toList()));
        result.setSuccess(true)
                .set(p);
        return result;
    }

    /**
     * 分页查询（接收自己的Wrapper）
     *
     * @param page     page
     * @param wrapper  wrapper
     * @param inject   是否注入
     * @param includes 拥有字段进行注入
     * @param excludes 排查字段进行注入
     * @return Dto分页
     */
    default Result<IPage<Dto>> page(IPage<Dto> page, Wrapper<Entity> wrapper, boolean inject, List<String> includes, List<String> excludes) {
        Result<IPage<Dto>> result = new Result<>();
        IPage<Dto> defaultPage = new Page<>(page.getCurrent(), page.getSize(), 0);
        // With a null form, interceptors can filter only by the wrapper and their own state.
        Result<IPage<InjectModel>> modelResult = pageModel(page, wrapper, null ,inject, includes, excludes);
        if (!modelResult.isSuccess()) {
            result.setSuccess(false)
                    .setMessage(modelResult.getMessage())
                    .set(defaultPage);
            return result;
        }
        // For example, a model page with current 2, size 10 and total 35 yields a Dto page with
        // the same three numbers and up to ten unwrapped records.
        Page<Dto> p = new Page<>(modelResult.get().getCurrent(), modelResult.get().getSize(), modelResult.get().getTotal());
        p.setRecords(modelResult.get().getRecords().parallelStream()
                .map(injectModel -> injectModel.<Dto>getInject())
                .collect(Collectors.toList()));
        result.setSuccess(true)
                .set(p);
        return result;
    }

}
