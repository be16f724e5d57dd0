/*
 * Reads material mapping rows from cl_material_mapping. The page query takes its conditions from
 * the caller's MyBatis-Plus wrapper, and the list query is fixed to one project.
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
import org.zaldaria.erp.entity.MaterialMappingEntity;

/**
 * 物料映射表
 *
 */
@Mapper
public interface MaterialMappingMapper extends BaseMapperEx<MaterialMappingEntity> {

    @Override
    @Select("select t.* from cl_material_mapping t ${ew.customSqlSegment}")
    IPage<MaterialMappingEntity> selectPageEx(IPage<MaterialMappingEntity> page, @Param(Constants.WRAPPER) Wrapper<MaterialMappingEntity> queryWrapper);

    /**
     * Returns every mapping of the project, newest first. The result is an empty list when the
     * project has none.
     */
    @Select("select t.* from cl_material_mapping t where t.project_key=#{project_key} ORDER BY t.create_at DESC")
    List<MaterialMappingEntity> selectList(String project_key);

}
