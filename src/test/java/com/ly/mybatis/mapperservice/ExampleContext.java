/*
 * Gives each example-application test one freshly inserted dept, plus helpers that insert a user
 * in that dept or build an unsaved form for it. The class-level transaction rolls back each test's
 * writes.
 */
package com.ly.mybatis.mapperservice;

import com.ly.mybatis.mapperservice.example.Dept;
import com.ly.mybatis.mapperservice.example.DeptMapper;
import com.ly.mybatis.mapperservice.example.ExampleApplication;
import com.ly.mybatis.mapperservice.example.User;
import com.ly.mybatis.mapperservice.example.UserForm;
import com.ly.mybatis.mapperservice.example.UserInterceptor;
import com.ly.mybatis.mapperservice.example.UserMapper;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/**
 * The example application's context; each test starts with one dept, Sales, and rolls back.
 */
@SpringBootTest(classes = ExampleApplication.class)
@Transactional
abstract class ExampleContext {
    @Resource
    UserMapper userMapper;
    @Resource
    DeptMapper deptMapper;
    @Resource
    UserInterceptor userInterceptor;

    Dept sales;

    @BeforeEach
    void sales() {
        sales = new Dept();
        sales.setName("Sales");
        deptMapper.insert(sales);
        // The interceptor's deleted list is held in memory by a bean, so the rollback does not
        // empty it. It is cleared so that each test sees only its own deletes.
        userInterceptor.deleted.clear();
    }

    User user(String name, Integer age) {
        User user = new User();
        user.setName(name);
        user.setAge(age);
        // sales gets its id from the insert in sales(), so this helper works only after that setup
        // has run.
        user.setDeptId(sales.getId());
        userMapper.insert(user);
        return user;
    }

    UserForm form(String name, Integer age) {
        UserForm form = new UserForm();
        form.setName(name);
        form.setAge(age);
        form.setDeptId(sales.getId());
        return form;
    }
}
