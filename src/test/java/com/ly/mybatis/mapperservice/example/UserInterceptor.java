/*
 * Hooks that @Interceptor ties to User writes and reads, going by their method names. Inserts set
 * the note to created and then append the form's name, so a form named Ann gives created from form
 * Ann. Updates set updated and then append and saved. Deletes add a before entry and a post entry
 * per user to deleted, a copy-on-write list, so adds from several threads are all kept. The
 * wrapper hooks add age >= minAge and age <= maxAge, but only when the query and that bound are
 * not null. injectDept matches UserVo.deptId against Dept.id and copies each dept's name onto its
 * user.
 */
package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.core.conditions.AbstractLambdaWrapper;
import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.service.join.inject.InjectJoin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * Notes each write on the user, keeps the names of deleted users, narrows reads by minAge and
 * maxAge, and injects the dept's name into read users.
 */
@Component
@Interceptor(User.class)
public class UserInterceptor {
    public final List<String> deleted = new CopyOnWriteArrayList<>();

    public void beforeInsert(User user) {
        user.setNote("created");
    }

    public void postInsert(User user, UserForm form) {
        user.setNote(user.getNote() + " from form " + form.getName());
    }

    public void beforeUpdate(User user) {
        user.setNote("updated");
    }

    public void postUpdate(User user) {
        user.setNote(user.getNote() + " and saved");
    }

    public void beforeDelete(List<User> users) {
        users.forEach(user -> deleted.add("before " + user.getName()));
    }

    public void postDelete(List<User> users) {
        users.forEach(user -> deleted.add("post " + user.getName()));
    }

    public void beforeWrapper(AbstractLambdaWrapper<User, ?> wrapper, UserQuery query) {
        if (query != null && query.getMinAge() != null) {
            wrapper.ge(User::getAge, query.getMinAge());
        }
    }

    public void postWrapper(AbstractLambdaWrapper<User, ?> wrapper, UserQuery query) {
        if (query != null && query.getMaxAge() != null) {
            wrapper.le(User::getAge, query.getMaxAge());
        }
    }

    public void injectDept(List<UserVo> users) {
        InjectJoin.create(UserVo.class, Dept.class)
                .map(UserVo::getDeptId)
                .on()
                .mapColumn(Dept::getId)
                .set()
                .set((UserVo user, Dept dept) -> user.setDeptName(dept.getName()))
                .build()
                .process(users);
    }
}
