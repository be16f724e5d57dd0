/*
 * Binds the payment-order mapper to the shared service base, with rows typed as plain string-keyed
 * maps, and adds no methods of its own.
 */
package org.zaldaria.erp.service;

import java.util.Map;

import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.mapper.PaymentOrderMapper;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource("master")
public class PaymentOrderService extends CommonService<PaymentOrderMapper, Map<String, Object>> {
	
	public PaymentOrderService(PaymentOrderMapper baseMapper) {
		super(baseMapper);
	}
	
}
