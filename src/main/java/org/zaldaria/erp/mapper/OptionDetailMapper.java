/*
 * Reads the detail rows of drop-down options from cl_option_detail. The page query is driven by
 * the caller's wrapper, and the list query returns the active entries grouped by option.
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
import org.zaldaria.erp.entity.OptionDetailEntity;

/**
 * 下拉选项明细表
 *
 */
@Mapper
public interface OptionDetailMapper extends BaseMapperEx<OptionDetailEntity> {

    @Override
    @Select("select t.* from cl_option_detail t ${ew.customSqlSegment}")
    IPage<OptionDetailEntity> selectPageEx(IPage<OptionDetailEntity> page, @Param(Constants.WRAPPER) Wrapper<OptionDetailEntity> queryWrapper);

    /**
     * Only rows whose active column is the text '1' are returned. They are sorted by op_code, so
     * the entries of one option stay together, and then by sort_by from highest to lowest.
     */
    @Select("select t.* from cl_option_detail t where t.active = '1' ORDER BY t.op_code, t.sort_by DESC")
    List<OptionDetailEntity> selectList();

}
