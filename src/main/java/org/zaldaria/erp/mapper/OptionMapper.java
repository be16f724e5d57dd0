/*
 * Reads the master rows of drop-down options from cl_option. The page query applies the caller's
 * wrapper, and the list query returns every row newest first.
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
import org.zaldaria.erp.entity.OptionEntity;

/**
 * 下拉选项主表
 *
 */
@Mapper
public interface OptionMapper extends BaseMapperEx<OptionEntity> {

    @Override
    @Select("select t.* from cl_option t ${ew.customSqlSegment}")
    IPage<OptionEntity> selectPageEx(IPage<OptionEntity> page, @Param(Constants.WRAPPER) Wrapper<OptionEntity> queryWrapper);

    /**
     * Has no filter or paging, so every option row is loaded.
     */
    @Select("select t.* from cl_option t ORDER BY t.create_at DESC")
    List<OptionEntity> selectList();

}
