/*
 * Reads product rows from cl_product, either as a wrapper-driven page, as one project's full list,
 * or as a single row looked up within a project.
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
import org.zaldaria.erp.entity.ProductEntity;

/**
 * 产品表
 *
 */
@Mapper
public interface ProductMapper extends BaseMapperEx<ProductEntity> {

    @Override
    @Select("select t.* from cl_product t ${ew.customSqlSegment}")
    IPage<ProductEntity> selectPageEx(IPage<ProductEntity> page, @Param(Constants.WRAPPER) Wrapper<ProductEntity> queryWrapper);

    /**
     * Loads the whole product list of one project, newest first, with no paging.
     */
    @Select("select t.* from cl_product t where t.project_key=#{project_key} ORDER BY t.create_at DESC")
    List<ProductEntity> selectList(String project_key);

    /**
     * This lookup and the two below take the first matching row with no ORDER BY. If a number
     * repeats within a project, which row is returned is not fixed, and null means no match.
     */
    @Select("select t.* from cl_product t where t.project_key=#{project_key} AND t.vendor_number=#{vendor_number} LIMIT 1")
    ProductEntity getProductByVendorNumber(String project_key, String vendor_number);

    @Select("select t.* from cl_product t where t.project_key=#{project_key} AND t.customer_item_number=#{customer_item_number} LIMIT 1")
    ProductEntity getProductByCustomerItemNumber(String project_key, String customer_item_number);

    @Select("select t.* from cl_product t where t.project_key=#{project_key} AND t.sku_number=#{sku_number} LIMIT 1")
    ProductEntity getProductBySkuNumber(String project_key, String sku_number);

}
