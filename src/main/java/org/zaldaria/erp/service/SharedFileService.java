/*
 * Reads, saves, updates and deletes shared file records keyed by a UUID string, passing each call
 * straight to the injected mapper. Saves and updates take the record as a string-keyed map. Delete
 * returns the mapper's count of removed rows.
 */
package org.zaldaria.erp.service;

import java.util.Map;

import org.zaldaria.erp.mapper.SharedFileMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * SharedFileService
 */
@Service
public class SharedFileService {
	
	private static final Logger log = LoggerFactory.getLogger(SharedFileService.class);

    private final SharedFileMapper sharedFileMapper;

    public Map<String, Object> getSharedFileByUUID(String uuid) {
    	return sharedFileMapper.getSharedFileByUUID(uuid);
    }
    
    public void saveSharedFile(Map<String, Object> fileData) {
    	sharedFileMapper.saveSharedFile(fileData);
    }
    
    public void updateSharedFile(Map<String, Object> fileData) {
    	sharedFileMapper.updateSharedFile(fileData);
    }
    
    public int delete(String uuid) {
    	return sharedFileMapper.deleteByUUID(uuid);
    }

	/**
	 * The mapper is set once here and held in a final field.
	 */
	public SharedFileService(final SharedFileMapper mapper) {
        this.sharedFileMapper = mapper;
	}

}
