/*
 * The shape of a user read: User's columns plus the injected dept name.
 */
package com.ly.mybatis.mapperservice.example;

import lombok.Data;

@Data
public class UserVo {
    private Long id;
    private String name;
    private Integer age;
    private Long deptId;
    private String note;
    /**
     * Filled by UserInterceptor.injectDept.
     */
    private String deptName;
}
