/*
 * Stores and reads package-type records through the injected mapper and stamps time fields on the
 * way in. Reads, lookups by id and both delete forms pass straight to the mapper. Insert and
 * update first set the entity's timestamps, so callers need not set them.
 */
package org.zaldaria.erp.service;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.entity.PackageTypeEntity;
import org.zaldaria.erp.mapper.PackageTypeMapper;
import org.springframework.stereotype.Service;

/**
 * PackageTypeService
 */
@Service
@DynamicDataSource("master")
public class PackageTypeService extends CommonService<PackageTypeMapper, PackageTypeEntity>{

	public PackageTypeService(PackageTypeMapper baseMapper) {
		super(baseMapper);
	}
	
	public List<PackageTypeEntity> selectList(String project_key) {
		return baseMapper.selectList(project_key);
	}

    @Override
    public PackageTypeEntity getById(Serializable id_key) {
        return baseMapper.selectById(id_key);
    }
    
    @Override
    public void update(PackageTypeEntity entity) {
		// This changes the caller's entity: update_at is overwritten with the current time before
		// the row is written, so any value the caller set is lost.
		entity.setUpdate_at(LocalDateTime.now());
        baseMapper.updateById(entity);
    }
    
    @Override
    public int insert(PackageTypeEntity entity) {
		entity.setCreate_at(LocalDateTime.now());
		entity.setUpdate_at(LocalDateTime.now());
        return baseMapper.insert(entity);
    }
    
    public void delete(PackageTypeEntity entity) {
		baseMapper.deleteById(entity);
    }
    
    public void delete(Serializable id_key) {
		baseMapper.deleteById(id_key);
    }
    
}
