/*
 * Reads and writes location rows on the master data source, delegating each call to the inherited
 * baseMapper. Insert and update stamp the timestamps, so callers don't set them; reads and deletes
 * pass through as given.
 */
package org.zaldaria.erp.service;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.entity.LocationEntity;
import org.zaldaria.erp.mapper.LocationMapper;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource("master")
public class LocationService extends CommonService<LocationMapper, LocationEntity> {

    public LocationService(LocationMapper mapper) {
        super(mapper);
    }

    public List<LocationEntity> selectList() {
        // Takes no filter, so the result is whatever the mapper's argument-free query returns.
        return baseMapper.selectList();
    }

    @Override
    public LocationEntity getById(Serializable id) {
        return baseMapper.selectById(id);
    }

    @Override
    public void update(LocationEntity entity) {
        // Overwrites any update_at the caller set.
        entity.setUpdate_at(LocalDateTime.now());
        baseMapper.updateById(entity);
    }

    @Override
    public int insert(LocationEntity entity) {
        entity.setCreate_at(LocalDateTime.now());
        entity.setUpdate_at(LocalDateTime.now());
        return baseMapper.insert(entity);
    }

    public void delete(LocationEntity entity) {
        baseMapper.deleteById(entity);
    }

    public void delete(Serializable id) {
        baseMapper.deleteById(id);
    }
}
