package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.Relation;

import lombok.Getter;
import lombok.Setter;

/**
 * A user is one row per name within a dept; reads return UserVo.
 */
@Getter
@Setter
@TableName("app_user")
@Relation(indexes = {"name", "deptId"}, dto = UserVo.class, form = UserForm.class, conditionForm = UserQuery.class)
public class User {
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;
    private String name;
    private Integer age;
    private Long deptId;
    private String note;
}
