/*
 * Runs four fixed statistics queries (order quantity, orders, delivery quantity and deliveries)
 * and returns their rows as string-to-string maps. None of them takes arguments, and each call
 * goes directly to the injected mapper.
 */
package org.zaldaria.erp.service;

import java.util.List;
import java.util.Map;

import org.zaldaria.erp.mapper.StatisticMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * StatisticService
 */
@Service
public class StatisticService {
	
	private static final Logger log = LoggerFactory.getLogger(StatisticService.class);

    private final StatisticMapper statisticMapper;
	
    /**
     * Nothing is cached, so every call runs its query again.
     */
    public List<Map<String, String>> getStatisticOrderQuantity() {
    	return statisticMapper.getStatisticOrderQuantity();
    }
    
    public List<Map<String, String>> getStatisticOrder() {
    	return statisticMapper.getStatisticOrder();
    }
    
    public List<Map<String, String>> getStatisticDeliveryQuantity() {
    	return statisticMapper.getStatisticDeliveryQuantity();
    }
    
    public List<Map<String, String>> getStatisticDelivery() {
    	return statisticMapper.getStatisticDelivery();
    }

	public StatisticService(final StatisticMapper mapper) {
        this.statisticMapper = mapper;
	}

}
