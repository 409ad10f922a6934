package com.ly.mybatis.mapperservice.example;

import java.util.List;

import lombok.Data;

/**
 * name and deptId are equality conditions, ids an IN condition on id, minAge and maxAge are read
 * by UserInterceptor, and injectDept switches that inject method.
 */
@Data
public class UserQuery {
    private String name;
    private Long deptId;
    private List<Long> ids;
    private Integer minAge;
    private Integer maxAge;
    private Boolean injectDept;
}
