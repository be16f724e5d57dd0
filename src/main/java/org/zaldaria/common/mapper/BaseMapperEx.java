/*
 * Extends the MyBatis-Plus base mapper with a paged query whose condition wrapper is bound under
 * the parameter name ew.
 */
package org.zaldaria.common.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import org.apache.ibatis.annotations.Param;

public interface BaseMapperEx<T> extends BaseMapper<T> {
    IPage<T> selectPageEx(IPage<T> page, @Param("ew") Wrapper<T> queryWrapper);
}
