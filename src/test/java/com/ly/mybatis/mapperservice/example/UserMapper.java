/*
 * MyBatis-Plus mapper for User rows, which are stored in the app_user table.
 */
package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface UserMapper extends BaseMapper<User> {
}
