package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Getter;
import lombok.Setter;

/**
 * Without @Relation: keyed by its primary key, read back as itself.
 */
@Getter
@Setter
public class Dept {
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;
    private String name;
}
