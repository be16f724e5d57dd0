/*
 * Serves inventory rows from cl_inventory, optionally joined with product details from cl_product.
 * The join matches on both vendor_number and project_key, so a product is only attached to
 * inventory of the same project. Joined results come back as column-name maps rather than
 * entities, because they mix columns from two tables.
 */
package org.zaldaria.erp.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.io.Serializable;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.zaldaria.common.mapper.BaseMapperEx;
import org.zaldaria.erp.entity.InventoryEntity;

/**
 * 产品库存表
 *
 */
@Mapper
public interface InventoryMapper extends BaseMapperEx<InventoryEntity> {

    @Override
    @Select("select t.* from cl_inventory t ${ew.customSqlSegment}")
    IPage<InventoryEntity> selectPageEx(IPage<InventoryEntity> page, @Param(Constants.WRAPPER) Wrapper<InventoryEntity> queryWrapper);

    /**
     * LEFT JOIN keeps inventory rows that have no matching product. For those rows the p.* columns
     * are null. The caller's wrapper can filter on columns of either table through the t and p
     * aliases.
     */
    @Select("select t.*, p.product_id, p.name, p.size, p.weight, p.color, p.description, p.sku_number, p.upc_number from cl_inventory t LEFT JOIN cl_product p ON t.vendor_number = p.vendor_number AND t.project_key = p.project_key ${ew.customSqlSegment}")
    IPage<Map<String, Object>> selectInventoryPageEx(IPage<Map<String, Object>> page, @Param(Constants.WRAPPER) Wrapper<Map<String, Object>> queryWrapper);

    /**
     * Returns null when no inventory row has this id.
     */
    @Select("select t.*, p.product_id, p.name, p.size, p.weight, p.color, p.description, p.sku_number, p.upc_number from cl_inventory t LEFT JOIN cl_product p ON t.vendor_number = p.vendor_number AND t.project_key = p.project_key where t.inventory_id=#{inventory_id} LIMIT 1")
    Map<String, Object> getInventoryById(Serializable inventory_id);

    /**
     * Has no ORDER BY, so if a vendor number repeats within a project, the row returned is not
     * fixed.
     */
    @Select("select t.* from cl_inventory t where t.project_key=#{project_key} AND t.vendor_number=#{vendor_number} LIMIT 1")
    InventoryEntity getInventoryByVendorNumber(String project_key, String vendor_number);

}
