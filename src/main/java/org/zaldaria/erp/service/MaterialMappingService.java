/*
 * Reads and writes material mapping rows on the master data source through the inherited
 * baseMapper. Insert stamps both timestamps and update stamps update_at, overwriting any values
 * the caller set; lookups and deletes pass through unchanged.
 */
package org.zaldaria.erp.service;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.entity.MaterialMappingEntity;
import org.zaldaria.erp.mapper.MaterialMappingMapper;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource("master")
public class MaterialMappingService extends CommonService<MaterialMappingMapper, MaterialMappingEntity> {

    public MaterialMappingService(MaterialMappingMapper mapper) {
        super(mapper);
    }

    public List<MaterialMappingEntity> selectList(String project_key) {
        // The only list query in this package's simple services that takes an argument; project
        // key filtering happens inside the mapper query.
        return baseMapper.selectList(project_key);
    }

    @Override
    public MaterialMappingEntity getById(Serializable id) {
        return baseMapper.selectById(id);
    }

    @Override
    public void update(MaterialMappingEntity entity) {
        entity.setUpdate_at(LocalDateTime.now());
        baseMapper.updateById(entity);
    }

    @Override
    public int insert(MaterialMappingEntity entity) {
        entity.setCreate_at(LocalDateTime.now());
        entity.setUpdate_at(LocalDateTime.now());
        return baseMapper.insert(entity);
    }

    public void delete(MaterialMappingEntity entity) {
        baseMapper.deleteById(entity);
    }

    public void delete(Serializable id) {
        baseMapper.deleteById(id);
    }
}
