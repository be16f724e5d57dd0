/*
 * Stores per-user settings as named rows whose payload is JSON text. getSystemSetting loads all
 * rows for a user and parses into a string map the payload of the row whose name matches, ignoring
 * case. insertUserSetting builds a row map after checking that a name is given.
 */
package org.zaldaria.erp.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.mapper.UserSettingMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource("master")
public class UserSettingService extends CommonService<UserSettingMapper, Map<String, Object>> {
	
	private static final Logger log = LoggerFactory.getLogger(UserSettingService.class);
	
	public UserSettingService(UserSettingMapper baseMapper) {
		super(baseMapper);
	}
	
	public List<Map<String, Object>> getUserSettingList(Integer user_id) {
		return baseMapper.getUserSettingList(user_id);
	}
	
	/**
	 * Rows with an empty name or payload are skipped, and if several rows match, the last one
	 * wins. An empty map comes back when no row matches. A parse failure stops the loop, keeps any
	 * earlier match and logs only the message. A null settingName throws once a row with both a
	 * name and a payload is reached, and that lands in the same catch.
	 */
	public Map<String, String> getSystemSetting(Integer user_id, String settingName) {
		Map<String, String> settings = new HashMap<>();
		try {
			List<Map<String, Object>> settingList = getUserSettingList(user_id);
			for (Map<String, Object> settingInfo : settingList) {
				String name = MapUtils.getString(settingInfo, "name");
				String payload = MapUtils.getString(settingInfo, "payload");
				if(StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(payload)) {
					if(settingName.equalsIgnoreCase(name)) {
						settings = new ObjectMapper().readValue(payload, new TypeReference<Map<String, String>>(){});
					}
				}
			}
        } catch (Exception ex) {
        	log.error("Error getting system setting: " + ex.getMessage());
        }
		return settings;
	}
    
    public int insertUserSetting(Integer user_id, String name, String payload) throws Exception {
    	// Only the name is checked; user_id and payload go into the row as given, null included.
    	if(StringUtils.isEmpty(name)) {
    		throw new Exception("Setting name is required.");
    	}
    	Map<String, Object> entity = new HashMap<>();
    	entity.put("user_id", user_id);
    	entity.put("name", name);
    	entity.put("payload", payload);
        return baseMapper.insertUserSetting(entity);
    }
    
}
