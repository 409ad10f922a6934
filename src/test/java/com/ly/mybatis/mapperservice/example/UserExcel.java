package com.ly.mybatis.mapperservice.example;

import cn.afterturn.easypoi.excel.annotation.Excel;

import lombok.Data;

/**
 * One row of the user sheet; the dept id is text so that Excel keeps all its digits.
 */
@Data
public class UserExcel {
    @Excel(name = "Name")
    private String name;
    @Excel(name = "Age")
    private Integer age;
    @Excel(name = "Dept")
    private String deptId;
}
