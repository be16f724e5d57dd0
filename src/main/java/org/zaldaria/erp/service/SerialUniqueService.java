/*
 * Hands out increasing sequence numbers per serial type, stored as text in a table. The public
 * method takes a lock, then reads the current value, adds one and writes it back. As a result, two
 * callers on this service object cannot both read a value before either writes.
 */
package org.zaldaria.erp.service;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.MapUtils;
import org.zaldaria.erp.mapper.SerialUniqueMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * SerialUniqueService
 */
@Service
public class SerialUniqueService {
	
	private static final Logger log = LoggerFactory.getLogger(SerialUniqueService.class);

    private final SerialUniqueMapper serialUniqueMapper;

	private final Lock lock;
    
    {
    	lock = new ReentrantLock();
    }
    
    /**
     * A type with no row starts at 1, and its row is created. Otherwise a stored "41" becomes "42"
     * and is written back by serial_id. A missing serial_value counts as 0, giving 1.
     */
    private String getNextSerialUnique(String serial_type) {
    	long serial_value = 0;
    	Map<String, Object> info = serialUniqueMapper.getSerialUnique(serial_type);
    	if(Objects.isNull(info)) {
    		serial_value = 1;
    		serialUniqueMapper.saveSerialUnique(serial_type, "1");
    	} else {
    		Long serial_id = MapUtils.getLong(info, "serial_id");
    		serial_value = MapUtils.getLongValue(info, "serial_value")+1;
    		serialUniqueMapper.updateSerialUnique(serial_id, String.valueOf(serial_value));
    	}
    	return String.valueOf(serial_value);
    }
    
    /**
     * Any failure is logged with its cause and rethrown as a plain Exception without that cause.
     * The lock is released in finally either way.
     */
    public String getNextSerialUniqueLock(String serial_type) throws Exception {
    	String uniqueNum = null;
    	lock.lock();
    	try {
    		uniqueNum = getNextSerialUnique(serial_type);
    	} catch (Exception e) {
			log.error("Failed to obtain sequence number.", e);
			throw new Exception("Failed to obtain sequence number.");
		} finally {
			lock.unlock();
		}
    	return uniqueNum;
    }
	
	public SerialUniqueService(final SerialUniqueMapper mapper) {
        this.serialUniqueMapper = mapper;
	}

}
