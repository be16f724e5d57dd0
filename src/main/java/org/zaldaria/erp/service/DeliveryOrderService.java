/*
 * Wraps the delivery-order mapper on the master data source. Number lookups return null unless
 * both arguments are non-empty. The type list is normalised so it is never null. Insert stamps the
 * creation and update times and update stamps the update time; deletes and status changes go
 * straight to the mapper.
 */
package org.zaldaria.erp.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.entity.DeliveryOrderEntity;
import org.zaldaria.erp.mapper.DeliveryOrderMapper;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@DynamicDataSource("master")
public class DeliveryOrderService extends CommonService<DeliveryOrderMapper, DeliveryOrderEntity> {

    public DeliveryOrderService(DeliveryOrderMapper mapper) {
        super(mapper);
    }

    /**
     * When either argument is null or empty, the method returns null without querying. Callers
     * therefore cannot tell bad input from a missing row.
     */
    public DeliveryOrderEntity selectBySerialNumber(String project_key, String serial_number) {
        if (StringUtils.isNotEmpty(project_key) && StringUtils.isNotEmpty(serial_number))
            return baseMapper.selectBySerialNumber(project_key, serial_number);
        else return null;
    }

    /**
     * Uses the same guard as selectBySerialNumber: null or empty input returns null without a
     * query.
     */
    public DeliveryOrderEntity selectByDeliveryNumber(String project_key, String delivery_number) {
        if (StringUtils.isNotEmpty(project_key) && StringUtils.isNotEmpty(delivery_number))
            return baseMapper.selectByDeliveryNumber(project_key, delivery_number);
        else return null;
    }

    public IPage<DeliveryOrderEntity> selectSimplePageEx(IPage<DeliveryOrderEntity> page,  QueryWrapper<DeliveryOrderEntity> queryWrapper) {
        return baseMapper.selectSimplePageEx(page, queryWrapper);
    }

    public List<String> selectDeliveryTypeList(String project_key) {
        List<String> list = baseMapper.selectDeliveryTypeList(project_key);
        // A null or empty mapper result becomes an immutable empty list. Callers can iterate
        // without a null check but must not add to the list.
        return CollectionUtils.isEmpty(list) ? Collections.emptyList() : list;
    }

    @Override
    public DeliveryOrderEntity getById(Serializable id) {
        return baseMapper.selectById(id);
    }

    @Override
    public void update(DeliveryOrderEntity entity) {
        // The update time comes from the application clock, not the database, before updateById
        // writes the entity by its id.
        entity.setUpdate_at(LocalDateTime.now());
        baseMapper.updateById(entity);
    }

    @Override
    public int insert(DeliveryOrderEntity entity) {
        // The two now() calls are separate, so create_at and update_at can differ slightly on a
        // new row.
        entity.setCreate_at(LocalDateTime.now());
        entity.setUpdate_at(LocalDateTime.now());
        // Returns the mapper's affected row count.
        return baseMapper.insert(entity);
    }

    public void delete(DeliveryOrderEntity entity) {
        baseMapper.deleteById(entity);
    }

    public void delete(Serializable id) {
        baseMapper.deleteById(id);        
    }

    public void updateDeliveryStatus(String delivery_id, String status) {
        // NumberUtils.toLong yields 0 for a null or non-numeric id; for example, "abc" becomes 0,
        // and the status update then targets id 0 instead of throwing.
        getBaseMapper().updateDeliveryStatus(NumberUtils.toLong(delivery_id), status);
    }
}
