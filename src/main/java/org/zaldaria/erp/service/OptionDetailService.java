/*
 * Reads and writes option detail rows on the master data source, each call delegated to the
 * inherited baseMapper. Insert sets create_at and update_at and update sets update_at, replacing
 * whatever the caller supplied; reads and deletes are plain pass-throughs.
 */
package org.zaldaria.erp.service;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.entity.OptionDetailEntity;
import org.zaldaria.erp.mapper.OptionDetailMapper;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource("master")
public class OptionDetailService extends CommonService<OptionDetailMapper, OptionDetailEntity> {

    public OptionDetailService(OptionDetailMapper mapper) {
        super(mapper);
    }

    public List<OptionDetailEntity> selectList() {
        // No filter is passed, so the result depends only on the mapper's query.
        return baseMapper.selectList();
    }

    @Override
    public OptionDetailEntity getById(Serializable id) {
        return baseMapper.selectById(id);
    }

    @Override
    public void update(OptionDetailEntity entity) {
        entity.setUpdate_at(LocalDateTime.now());
        baseMapper.updateById(entity);
    }

    @Override
    public int insert(OptionDetailEntity entity) {
        entity.setCreate_at(LocalDateTime.now());
        entity.setUpdate_at(LocalDateTime.now());
        return baseMapper.insert(entity);
    }

    public void delete(OptionDetailEntity entity) {
        baseMapper.deleteById(entity);
    }

    public void delete(Serializable id) {
        baseMapper.deleteById(id);
    }
}
