/*
 * The input fields for saving a user: name, age and dept id.
 */
package com.ly.mybatis.mapperservice.example;

import lombok.Data;

@Data
public class UserForm {
    private String name;
    private Integer age;
    private Long deptId;
}
