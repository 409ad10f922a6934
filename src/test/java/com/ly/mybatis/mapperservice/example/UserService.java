/*
 * Service for User, reading UserVo, writing UserForm and filtering by UserQuery; every method
 * comes from BaseService.
 */
package com.ly.mybatis.mapperservice.example;

import com.ly.mybatis.mapperservice.service.BaseService;

import org.springframework.stereotype.Service;

@Service
public class UserService implements BaseService<User, UserVo, UserForm, UserQuery> {
}
