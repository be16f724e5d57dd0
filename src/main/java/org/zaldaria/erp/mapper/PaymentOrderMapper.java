/*
 * Pages over accounting voucher rows in cl_payment_order. It is typed on Map rather than an
 * entity, so each row comes back as a map keyed by column name, and the caller's wrapper supplies
 * the filter and ordering.
 */
package org.zaldaria.erp.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.zaldaria.common.mapper.BaseMapperEx;

/**
 * 会计凭证表
 *
 */
@Mapper
public interface PaymentOrderMapper extends BaseMapperEx<Map<String, Object>> {

    @Override
    @Select("select t.* from cl_payment_order t ${ew.customSqlSegment}")
    IPage<Map<String, Object>> selectPageEx(IPage<Map<String, Object>> page, @Param(Constants.WRAPPER) Wrapper<Map<String, Object>> queryWrapper);

}
