/*
 * Keeps per-project configuration rows addressed by a string project key, each holding JSON text
 * under "config". getConfigByKey reads that row and parses the JSON into a map, and the
 * three-argument form then picks one entry from it with a fallback. Writes go to separate mapper
 * calls for the whole row and for the config alone.
 */
package org.zaldaria.erp.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.mapper.ProjectConfMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource("master")
public class ProjectConfService extends CommonService<ProjectConfMapper, Map<String, Object>> {
	
	private static final Logger log = LoggerFactory.getLogger(ProjectConfService.class);
	
	public ProjectConfService(ProjectConfMapper baseMapper) {
		super(baseMapper);
	}
	
	public List<Map<String, Object>> getProjectList() {
		return baseMapper.getProjectList();
	}

    @Override
    public Map<String, Object> getById(Serializable id_key) {
		// The id is turned into a string before the lookup, so 5 becomes "5" and a null id becomes
		// the text "null".
		return baseMapper.selectByKey(String.valueOf(id_key));
    }
    
    /**
     * Returns an empty map when the key is empty, no row exists, the row has no config text, or
     * the JSON fails to parse. A parse failure is only logged and is not thrown.
     */
    public Map<String, Object> getConfigByKey(String project_key) {
    	Map<String, Object> configMap = new HashMap<>();
    	try {
    		if(StringUtils.isNotEmpty(project_key)) {
    			Map<String, Object> entity = baseMapper.selectByKey(project_key);
    			String config = MapUtils.getString(entity, "config", "");
    			if (StringUtils.isNotEmpty(config)){
    				configMap = new ObjectMapper().readValue(config, new TypeReference<Map<String, Object>>(){});
    			}
    		}
        } catch (Exception e) {
			log.error("ProjectConfService config error.", e);
        }
		return configMap;
    }
    
    public String getConfigByKey(String project_key, String config_key, String config_default) {
    	Map<String, Object> configMap = getConfigByKey(project_key);
		// Values are turned into strings, so config {"limit":10} gives "10" for config_key
		// "limit". A missing key, or an empty map from the lookup, returns config_default.
		return MapUtils.getString(configMap, config_key, config_default);
    }
        
    @Override
    public void update(Map<String, Object> entity) {
		baseMapper.updateByKey(entity);
    }
    
    public void updateConfig(Map<String, Object> entity) {
		baseMapper.updateConfigByKey(entity);
    }
    
    @Override
    public int insert(Map<String, Object> entity) {
        return baseMapper.insert(entity);
    }
    
    public int delete(Map<String, Object> entity) {
        return baseMapper.deleteById(entity);
    }
    
    public int delete(Serializable id_key) {
		return baseMapper.deleteByKey(String.valueOf(id_key));
    }
    
}
