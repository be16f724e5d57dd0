/*
 * Reads the change log of product inventory. Entries for one vendor number are returned newest
 * first, as plain column maps.
 */
package org.zaldaria.erp.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.zaldaria.common.mapper.BaseMapperEx;
import org.zaldaria.erp.entity.InventoryRecordEntity;

/**
 * 产品库存变动日志
 *
 */
@Mapper
public interface InventoryRecordMapper extends BaseMapperEx<InventoryRecordEntity> {

    /**
     * Filters by vendor_number alone. Entries from every project that share the number are mixed
     * in the result.
     */
    @Select("select t.* from cl_inventory_record t where vendor_number=#{vendor_number} ORDER BY t.create_at DESC")
    List<Map<String, Object>> selectInventoryRecordList(String vendor_number);

}
