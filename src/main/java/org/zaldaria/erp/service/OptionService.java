/*
 * Reads and writes option rows on the master data source through the inherited baseMapper.
 * Timestamps are stamped on insert and update, replacing the caller's values, while lookups and
 * deletes pass through as given.
 */
package org.zaldaria.erp.service;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.entity.OptionEntity;
import org.zaldaria.erp.mapper.OptionMapper;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource("master")
public class OptionService extends CommonService<OptionMapper, OptionEntity> {

    public OptionService(OptionMapper mapper) {
        super(mapper);
    }

    public List<OptionEntity> selectList() {
        // Takes no filter, so callers get whatever the mapper's query returns.
        return baseMapper.selectList();
    }

    @Override
    public OptionEntity getById(Serializable id) {
        return baseMapper.selectById(id);
    }

    @Override
    public void update(OptionEntity entity) {
        entity.setUpdate_at(LocalDateTime.now());
        baseMapper.updateById(entity);
    }

    @Override
    public int insert(OptionEntity entity) {
        entity.setCreate_at(LocalDateTime.now());
        entity.setUpdate_at(LocalDateTime.now());
        return baseMapper.insert(entity);
    }

    public void delete(OptionEntity entity) {
        baseMapper.deleteById(entity);
    }

    public void delete(Serializable id) {
        baseMapper.deleteById(id);
    }
}
