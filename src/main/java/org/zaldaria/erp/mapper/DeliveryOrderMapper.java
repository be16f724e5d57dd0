/*
 * Reads and updates delivery order rows in cl_delivery_order through MyBatis annotations. The two
 * page queries end with the caller's MyBatis-Plus wrapper segment, which supplies the WHERE clause
 * and any ordering. The other lookups are fixed statements scoped by project_key. Methods with
 * several arguments bind names such as #{project_key} without @Param, so they depend on real
 * parameter names being kept at runtime.
 */
package org.zaldaria.erp.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.zaldaria.common.mapper.BaseMapperEx;
import org.zaldaria.erp.entity.DeliveryOrderEntity;

/**
 * 发货交运明细表
 *
 */
@Mapper
public interface DeliveryOrderMapper extends BaseMapperEx<DeliveryOrderEntity> {

    @Override
    @Select("SELECT t.* FROM cl_delivery_order t ${ew.customSqlSegment}")
    IPage<DeliveryOrderEntity> selectPageEx(IPage<DeliveryOrderEntity> page, @Param(Constants.WRAPPER) Wrapper<DeliveryOrderEntity> queryWrapper);

    /**
     * Reads only the summary columns. Every other entity field comes back null, so callers of this
     * page must not rely on those fields.
     */
    @Select("SELECT t.serial_number, t.document_number, t.order_number, t.business_number, t.action_type, t.delivery_number, t.delivery_type, t.status, t.create_at, t.update_at FROM cl_delivery_order t ${ew.customSqlSegment}")
    IPage<DeliveryOrderEntity> selectSimplePageEx(IPage<DeliveryOrderEntity> page, @Param(Constants.WRAPPER) Wrapper<DeliveryOrderEntity> queryWrapper);

    /**
     * Null and empty types are dropped, and each remaining type appears once in alphabetical
     * order, ready to fill a filter list.
     */
    @Select("SELECT DISTINCT t.delivery_type FROM cl_delivery_order t WHERE t.project_key=#{project_key} AND t.delivery_type IS NOT NULL AND t.delivery_type <> '' ORDER BY t.delivery_type")
    List<String> selectDeliveryTypeList(String project_key);

    /**
     * When several rows of a project share a serial number, the one with the latest create_at is
     * returned.
     */
    @Select("SELECT t.* FROM cl_delivery_order t where t.project_key=#{project_key} AND t.serial_number=#{serial_number} ORDER BY t.create_at DESC LIMIT 1")
    DeliveryOrderEntity selectBySerialNumber(String project_key, String serial_number);

    @Select("SELECT t.* FROM cl_delivery_order t where t.project_key=#{project_key} AND t.delivery_number=#{delivery_number} ORDER BY t.create_at DESC LIMIT 1")
    DeliveryOrderEntity selectByDeliveryNumber(String project_key, String delivery_number);

    /**
     * Matches on delivery_id alone, with no project_key condition, and reports no row count.
     */
    @Update("UPDATE cl_delivery_order SET status = #{status} WHERE delivery_id=#{delivery_id}")
    void updateDeliveryStatus(Long delivery_id, String status);

}
