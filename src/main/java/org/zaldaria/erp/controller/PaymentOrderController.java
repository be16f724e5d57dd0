/*
 * Provides one endpoint, POST /api/payment/orders, gated by the payment read permission, that
 * returns a page of payment orders matching a filter request. Rows come back from
 * PaymentOrderService as column-name-to-value maps rather than as a typed entity.
 */
package org.zaldaria.erp.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.ArrayList;
import java.util.Map;

import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.erp.service.PaymentOrderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Hidden
@RestController
@RequestMapping("/api/payment")
public class PaymentOrderController extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(PaymentOrderController.class);

    private final PaymentOrderService service;

    @PreAuthorize("hasPermission('payment', read)")
    @RequestMapping(value = "/orders", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> listEx(@RequestBody final FilterRequest filterRequest) {
        // A missing criteria list becomes an empty one, so the paging and query helpers always
        // receive a list.
        if (filterRequest.getCriterias() == null) filterRequest.setCriterias(new ArrayList<>());
        IPage<Map<String,Object>> page = this.buildPage(filterRequest);
        QueryWrapper<Map<String,Object>> queryWrapper = this.buildQueryWrapper(filterRequest, null);
        // Newest first; create_at is unqualified, so it must be unambiguous in the query the
        // service runs.
        queryWrapper.orderByDesc(true, "create_at");
        // There is no try block, so a failure in the service propagates out of the handler instead
        // of becoming a built 500 result.
        IPage<Map<String, Object>> list = this.service.selectListEx(page, queryWrapper);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(list)));
    }

    public PaymentOrderController(final PaymentOrderService service) {
        this.service = service;
    }

}
