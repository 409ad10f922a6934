/*
 * Two deletes, by wrapper or by id list, that first select the rows to be removed and hand that
 * list to every interceptor before the delete (true) and after it (false). The delete runs only
 * when the select found rows. Any exception in the select, the hooks or the delete is caught and
 * returns false, so true means no exception, not that rows were removed.
 */
package com.ly.mybatis.mapperservice.service.core;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * 删除接口
 *
 */
public interface Delete<Mapper extends BaseMapper<Entity>, Entity, Dto, Form, ConditionForm>
        extends
        Base<Mapper, Entity, Dto, Form, ConditionForm> {
    /**
     * 根据wrapper进行删除
     *
     * @param wrapper 根据wrapper进行删除
     * @return 是否删除成功
     */
    default boolean delete(Wrapper<Entity> wrapper) {
        try {
            Object[] interceptors = getInterceptors();
            // The select uses the same wrapper as the delete, so hooks see the rows it matches;
            // they are still called when the list is empty.
            List<Entity> entities = getBaseMapper().selectList(wrapper);
            for (Object interceptor : interceptors) {
                interceptDelete(interceptor, entities, true);
            }
            if (entities != null && !entities.isEmpty()) {
                getBaseMapper().delete(wrapper);
            }
            for (Object interceptor : interceptors) {
                interceptDelete(interceptor, entities, false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据ids进行删除
     *
     * @param ids id列表
     * @return 是否删除成功
     */
    default boolean delete(Collection<? extends Serializable> ids) {
        try {
            Object[] interceptors = getInterceptors();
            // Ids without a row are simply absent from the list, while the delete below still
            // receives the full id list.
            List<Entity> entities = getBaseMapper().selectBatchIds(ids);
            for (Object interceptor : interceptors) {
                interceptDelete(interceptor, entities, true);
            }
            if (entities != null && !entities.isEmpty()) {
                getBaseMapper().deleteBatchIds(ids);
            }
            for (Object interceptor : interceptors) {
                interceptDelete(interceptor, entities, false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }

    }

}
