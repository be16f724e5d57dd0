/*
 * Reads warehouse rows from cl_locations. The page query takes its filter and ordering from the
 * caller's wrapper, and the list query returns every row.
 */
package org.zaldaria.erp.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.zaldaria.common.mapper.BaseMapperEx;
import org.zaldaria.erp.entity.LocationEntity;

/**
 * 仓库表
 *
 */
@Mapper
public interface LocationMapper extends BaseMapperEx<LocationEntity> {

    @Override
    @Select("select t.* from cl_locations t ${ew.customSqlSegment}")
    IPage<LocationEntity> selectPageEx(IPage<LocationEntity> page, @Param(Constants.WRAPPER) Wrapper<LocationEntity> queryWrapper);

    /**
     * Returns all locations across projects, newest first, with no paging or filter.
     */
    @Select("select t.* from cl_locations t ORDER BY t.create_at DESC")
    List<LocationEntity> selectList();

}
