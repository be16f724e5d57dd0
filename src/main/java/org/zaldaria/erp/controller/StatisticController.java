/*
 * Serves four read-only statistics endpoints under /api/statistic, two for orders and two for
 * deliveries, each returning a count view or a detail view as JSON. Every handler follows the same
 * path: it runs the 'BASIC'/'ALL' permission check, makes one blocking call to StatisticService
 * for a list of string maps, and wraps that list with the base class's buildSuccessResult inside
 * an already-completed Mono. Any exception from the service becomes an HTTP 500 whose body holds
 * the exception message via buildFailedResult. The handlers share no state beyond the injected
 * service.
 */
package org.zaldaria.erp.controller;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.List;
import java.util.Map;

import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.erp.service.StatisticService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Hidden
@RestController
@RequestMapping("/api/statistic")
public class StatisticController extends ControllerBase {

    /**
     * The handlers below log through the inherited logger field, not through this one.
     */
    private static final Logger log = LoggerFactory.getLogger(StatisticController.class);

    /**
     * Injected through the constructor and never reassigned, so every request uses the same
     * service instance.
     */
    private final StatisticService service;

    /**
     * The permission check runs before the method body, so a denied caller never reaches the
     * service call.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/order/quantity", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getStatisticOrderQuantity() {

        try {
            // The service call finishes before the Mono is built, so Mono.just carries a computed
            // value and no work is deferred to subscription.
            List<Map<String, String>> entity = this.service.getStatisticOrderQuantity();
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("Get statistic quantity is failed.", ex);
            // Catching Exception turns every checked or runtime failure from the service into a
            // 500 response instead of letting it propagate to the framework.
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }

    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/order", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getStatisticOrder() {

        try {
            List<Map<String, String>> entity = this.service.getStatisticOrder();
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("Get statistic order is failed.", ex);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }

    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/delivery/quantity", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getStatisticDeliveryQuantity() {

        try {
            // Same flow as the order quantity handler, only backed by the delivery quantity query.
            List<Map<String, String>> entity = this.service.getStatisticDeliveryQuantity();
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("Get statistic quantity is failed.", ex);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }

    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/delivery", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getStatisticDelivery() {

        try {
            // Same flow as the order detail handler, only backed by the delivery detail query.
            List<Map<String, String>> entity = this.service.getStatisticDelivery();
            return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("Get statistic order is failed.", ex);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }

    }

    /**
     * Constructor injection lets the service field be final.
     */
    public StatisticController(final StatisticService service) {
        this.service = service;
    }

}
