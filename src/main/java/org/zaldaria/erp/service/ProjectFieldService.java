/*
 * Manages project field rows located by project key, module kind, category and schema. Reads
 * return either the project's whole field list or one row for a full four-part key. Deletes work
 * at two widths: every row of a module kind, or just one schema's row. Row updates and config
 * updates go to separate mapper calls.
 */
package org.zaldaria.erp.service;

import java.util.List;
import java.util.Map;

import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.mapper.ProjectFieldMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource("master")
public class ProjectFieldService extends CommonService<ProjectFieldMapper, Map<String, Object>> {
	
	private static final Logger log = LoggerFactory.getLogger(ProjectFieldService.class);
	
	public ProjectFieldService(ProjectFieldMapper baseMapper) {
		super(baseMapper);
	}
	
	public List<Map<String, Object>> findProjectFieldList(String project_key) {
		return baseMapper.findProjectFieldList(project_key);
	}
    
    public Map<String, Object> getProjectFieldInfo(String project_key, String module_kind, String category, String schema) {
		return baseMapper.getProjectFieldInfo(project_key, module_kind, category, schema);
    }
    
    @Override
    public int insert(Map<String, Object> entity) {
        return baseMapper.insert(entity);
    }
    
    @Override
    public void update(Map<String, Object> entity) {
		baseMapper.updateByKey(entity);
    }
    
    public void updateConfig(Map<String, Object> entity) {
		baseMapper.updateConfigByKey(entity);
    }
    
    /**
     * This is the broader of the two deletes, since only project_key and module_kind are given.
     * The mapper's count of removed rows is returned.
     */
    public int delete(String project_key, String module_kind) {
        return baseMapper.deleteByModuleKindKey(project_key, module_kind);
    }
    
    public int delete(String project_key, String module_kind, String category, String schema) {
        return baseMapper.deleteBySchemaKey(project_key, module_kind, category, schema);
    }
    
}
