/*
 * Reads package type rows from cl_package_type. The page query takes its conditions from the
 * caller's wrapper, and the list query returns one project's types newest first.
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
import org.zaldaria.erp.entity.PackageTypeEntity;

/**
 * 包装类型表
 *
 */
@Mapper
public interface PackageTypeMapper extends BaseMapperEx<PackageTypeEntity> {

    @Override
    @Select("select t.* from cl_package_type t ${ew.customSqlSegment}")
    IPage<PackageTypeEntity> selectPageEx(IPage<PackageTypeEntity> page, @Param(Constants.WRAPPER) Wrapper<PackageTypeEntity> queryWrapper);

    /**
     * The result is an empty list when the project defines no package types.
     */
    @Select("select t.* from cl_package_type t where t.project_key=#{project_key} ORDER BY t.create_at DESC")
    List<PackageTypeEntity> selectList(String project_key);

}
