/*
 * Reads and writes product records through the injected mapper. Two extra lookups find one product
 * by vendor number or by customer item number, each together with a project key. Writes stamp time
 * fields before reaching the mapper, and every other method passes its arguments through
 * unchanged.
 */
package org.zaldaria.erp.service;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.entity.ProductEntity;
import org.zaldaria.erp.mapper.ProductMapper;
import org.springframework.stereotype.Service;

/**
 * ProductService
 */
@Service
@DynamicDataSource("master")
public class ProductService extends CommonService<ProductMapper, ProductEntity>{

	public ProductService(ProductMapper baseMapper) {
		super(baseMapper);
	}
	
	public List<ProductEntity> selectList(String project_key) {
		return baseMapper.selectList(project_key);
	}

    @Override
    public ProductEntity getById(Serializable id_key) {
        return baseMapper.selectById(id_key);
    }
    
    @Override
    public void update(ProductEntity entity) {
		entity.setUpdate_at(LocalDateTime.now());
        baseMapper.updateById(entity);
    }
    
    @Override
    public int insert(ProductEntity entity) {
		// create_at and update_at come from two separate now() calls, so on a fresh insert they
		// can differ slightly instead of being exactly equal.
		entity.setCreate_at(LocalDateTime.now());
		entity.setUpdate_at(LocalDateTime.now());
        return baseMapper.insert(entity);
    }
    
    public void delete(ProductEntity entity) {
		baseMapper.deleteById(entity);
    }
    
    public void delete(Serializable id_key) {
		baseMapper.deleteById(id_key);
    }


	/**
	 * project_key is passed along with the number, so callers must supply the project the product
	 * belongs to.
	 */
	public ProductEntity getProductByVendorNumber(String vendor_number, String project_key) {
		return baseMapper.getProductByVendorNumber(project_key, vendor_number);
	}

	public ProductEntity getProductByCustomerItemNumber(String customer_item_number, String project_key) {
		return baseMapper.getProductByCustomerItemNumber(project_key, customer_item_number);
	}
}
