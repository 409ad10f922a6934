/*
 * Checks the library's base rules against the example entities, building each repository template
 * straight from a mapper and the Spring context through the template helper at the bottom. The
 * row-key and key-wrapper tests read User's index columns name and dept_id, and a proxy mapper
 * over UserForm shows what a template without table info reports. The last two tests go through
 * MPSUtil to show how an empty IN list and detail's one-row rule come out. The mappers, the sales
 * dept and the user rows come from ExampleContext.
 */
package com.ly.mybatis.mapperservice;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.ly.mybatis.mapperservice.example.Dept;
import com.ly.mybatis.mapperservice.example.User;
import com.ly.mybatis.mapperservice.example.UserForm;
import com.ly.mybatis.mapperservice.example.UserQuery;
import com.ly.mybatis.mapperservice.example.UserVo;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplate;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplateBuilder;
import com.ly.mybatis.mapperservice.table.TableFieldInfo;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The rules the jobs rest on: templates, row keys and key wrappers, condition forms, and detail's
 * one row.
 */
class RulesTest extends ExampleContext {
    /**
     * Passed to every RepositoryTemplateBuilder that template makes.
     */
    @Resource
    ApplicationContext context;

    @Test
    void theRowKeyJoinsTheIndexColumnsAndGeneratesAMissingPrimaryKey() {
        User ann = new User();
        ann.setName("Ann");
        ann.setDeptId(7L);
        RepositoryTemplate<BaseMapper<User>, User, Object, Object, Object> users = template(userMapper);
        // The key is each index column written as column:value, joined by commas in the order
        // name, dept_id.
        assertThat(users.getEntityKey(ann).get()).isEqualTo("name:Ann,dept_id:7");
        ann.setDeptId(null);
        // A null index value adds a bare null, not dept_id:null, so Ann with no dept keys as
        // name:Ann,null.
        assertThat(users.getEntityKey(ann).get()).isEqualTo("name:Ann,null");
        // Keying by index columns leaves the unset User id alone.
        assertThat(ann.getId()).isNull();

        Dept dept = new Dept();
        // Dept has no @Relation, so its key is its primary key, and computing it fills the missing
        // ASSIGN_ID id. The expected string is built after that call, so it reads the id just
        // filled.
        assertThat(template(deptMapper).getEntityKey(dept).get()).isEqualTo("id:" + dept.getId());
        assertThat(dept.getId()).isNotNull();
    }

    @Test
    void theKeyWrapperOrsOneGroupOfIndexColumnsPerEntity() {
        user("Ann", 30);
        user("Bob", 40);
        User annWithoutDept = new User();
        annWithoutDept.setName("Ann");
        annWithoutDept.setAge(50);
        userMapper.insert(annWithoutDept);
        // Clears the id the insert assigned, so this entity carries only name Ann and a null dept
        // to be matched on.
        annWithoutDept.setId(null);
        User bob = new User();
        bob.setName("Bob");
        bob.setDeptId(sales.getId());

        RepositoryTemplate<BaseMapper<User>, User, Object, Object, Object> users = template(userMapper);
        // Bob matches on his name plus the sales dept, and Ann on her name plus a null dept, so
        // the Ann aged 30 is left out.
        QueryWrapper<User> wrapper = users.getEntityWrapper(new QueryWrapper<User>(), Arrays.asList(bob, annWithoutDept)).get();
        assertThat(userMapper.selectList(wrapper)).extracting(User::getName, User::getAge)
                .containsExactlyInAnyOrder(tuple("Bob", 40), tuple("Ann", 50));
        // An empty entity list adds no condition, so all three rows inserted above come back.
        assertThat(userMapper.selectList(users.getEntityWrapper(new QueryWrapper<User>(), Collections.emptyList()).get())).hasSize(3);
        // A condition already on the wrapper is ANDed with the key groups, which leaves only Bob,
        // aged 40.
        QueryWrapper<User> forty = users.getEntityWrapper(new QueryWrapper<User>().eq("age", 40), Arrays.asList(bob, annWithoutDept)).get();
        assertThat(userMapper.selectList(forty)).extracting(User::getName).containsExactly("Bob");
    }

    interface FormMapper extends BaseMapper<UserForm> {
    }

    @Test
    void aMapperWithoutTableInfoGetsATemplateWhoseIndexesFail() {
        // Every call on the proxy returns null, and UserForm has no table of its own, so this
        // mapper has no table info.
        BaseMapper<UserForm> mapper = (BaseMapper<UserForm>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{FormMapper.class}, (proxy, method, args) -> null);
        // The builder still parses, as template asserts; the failure shows only when the indexes
        // are asked for.
        Result<List<TableFieldInfo>> indexes = template(mapper).getIndexes();
        assertThat(indexes.isSuccess()).isFalse();
        assertThat(indexes.getMessage()).isEqualTo("tableInfo不能为空, entity:" + UserForm.class.getName());
    }

    @Test
    void anEmptyCollectionInAConditionFormGivesNoRows() {
        user("Ann", 30);
        UserQuery query = new UserQuery();
        // An empty ids list matches nothing rather than being dropped, since dropping it would
        // return Ann.
        query.setIds(Collections.emptyList());
        Result<List<UserVo>> list = MPSUtil.list(query);
        assertThat(list.isSuccess()).isTrue();
        assertThat(list.get()).isEmpty();
        assertThat(MPSUtil.count(query)).isZero();
        assertThat(MPSUtil.<UserVo, UserQuery>page(new Page<>(1, 10), query).get().getTotal()).isZero();
        // With no matching row, detail fails.
        assertThat(MPSUtil.detail(query).isSuccess()).isFalse();
    }

    @Test
    void detailFailsOnNoRowAndOnMoreThanOne() {
        user("Ann", 30);
        user("Bob", 40);
        // Both users are 30 or older, so detail fails with its more-than-one-row message.
        Result<UserVo> two = MPSUtil.detail(User.class, new QueryWrapper<User>().ge("age", 30));
        assertThat(two.isSuccess()).isFalse();
        assertThat(two.getMessage()).isEqualTo("不止一条记录");
        // No user is 99 or older, so detail also fails when there is no row.
        assertThat(MPSUtil.detail(User.class, new QueryWrapper<User>().ge("age", 99)).isSuccess()).isFalse();
        UserQuery query = new UserQuery();
        query.setName("Bob");
        // name is an equality condition, so only Bob matches and detail returns him.
        assertThat(MPSUtil.<UserVo, UserQuery>detail(query).get().getAge()).isEqualTo(40);
    }

    /**
     * Asserts that parse succeeded before handing back the template. The unchecked cast fixes the
     * mapper and entity types to E and leaves the other three as Object.
     */
    @SuppressWarnings("unchecked")
    private <E> RepositoryTemplate<BaseMapper<E>, E, Object, Object, Object> template(BaseMapper<E> mapper) {
        RepositoryTemplateBuilder builder = new RepositoryTemplateBuilder(context, mapper);
        assertThat(builder.parse()).isTrue();
        return builder.getTemplate();
    }
}
