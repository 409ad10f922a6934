/*
 * MyBatis-Plus mapper for Dept, found by the example application's @MapperScan.
 */
package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface DeptMapper extends BaseMapper<Dept> {
}
