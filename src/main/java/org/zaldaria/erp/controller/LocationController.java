/*
 * Exposes REST endpoints under /api/location to page, list, read, create, update and delete
 * location records, with each endpoint gated by a permission expression and all storage handed to
 * the injected LocationService. Paging requests pass through the inherited ControllerBase helpers,
 * which turn a FilterRequest into a page and a query wrapper. Create and update requests instead
 * copy values from a loose key/value body into a LocationEntity. Every reply is a Mono inside a
 * ResponseEntity, built by the inherited success or failure helpers. The single-record, save,
 * update and delete handlers catch any exception, log it and answer HTTP 500.
 */
package org.zaldaria.erp.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.erp.entity.LocationEntity;
import org.zaldaria.erp.service.LocationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Hidden
@RestController
@RequestMapping("/api/location")
public class LocationController extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(LocationController.class);

    /**
     * Assigned once in the constructor, and used by every handler for all reads and writes.
     */
    private final LocationService locationService;

    /**
     * Returns one page of locations that match the client's filter criteria, sorted newest first.
     * Exceptions are not caught here, so they reach Spring's own error handling rather than the
     * 500 failure body used elsewhere.
     */
    @PreAuthorize("hasPermission('location', read)")
    @RequestMapping(value = "/page", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> listEx(@RequestBody FilterRequest filterRequest) {
        // Replaces null criteria with an empty list, so the inherited query builder always gets a
        // list and never a null.
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }
        IPage<LocationEntity> page = this.buildPage(filterRequest);
        QueryWrapper<LocationEntity> queryWrapper = this.buildQueryWrapper(filterRequest, null);
        // The true flag makes the descending sort on the create_at column unconditional, so the
        // newest rows come first on every page.
        queryWrapper.orderByDesc(true, "create_at");
        IPage<LocationEntity> list = this.locationService.selectListEx(page, queryWrapper);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    /**
     * Returns every location in one unpaged list. Unlike the paging endpoint, it is gated by the
     * BASIC/ALL permission rather than the location one.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/list", method = RequestMethod.GET, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> list() {
        List<LocationEntity> list = this.locationService.selectList();
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    /**
     * Looks up one location by its path id. A failed lookup becomes a 500 reply that carries the
     * exception message.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/info/{id}", method = RequestMethod.GET, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> getLocation(@PathVariable final Long id) {
        try {
            LocationEntity entity = this.locationService.getById(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            this.logger.error("getLocation is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Builds a new entity from the request map. MapUtils.getString returns the given default when
     * a key is missing or its value is null, so any absent field is stored as an empty string, not
     * null. For example, {"name":"Dock A"} saves name "Dock A" and "" for all ten other fields. A
     * failure replies with a fixed message instead of the exception text.
     */
    @PreAuthorize("hasPermission('location', write)")
    @RequestMapping(value = "/save", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> saveLocation(@RequestBody Map<String, Object> params) {
        try {
            String name = MapUtils.getString(params, "name", "");

            LocationEntity entity = new LocationEntity();
            entity.setName(name);
            entity.setParty_id(MapUtils.getString(params, "party_id", ""));
            entity.setAgency_code(MapUtils.getString(params, "agency_code", ""));
            entity.setAddress(MapUtils.getString(params, "address", ""));

            entity.setAddress_info(MapUtils.getString(params, "address_info", ""));
            entity.setParty_name(MapUtils.getString(params, "party_name", ""));

            entity.setCity_name(MapUtils.getString(params, "city_name", ""));
            entity.setStreet(MapUtils.getString(params, "street", ""));
            entity.setState_province_code(MapUtils.getString(params, "state_province_code", ""));
            entity.setPostal_code(MapUtils.getString(params, "postal_code", ""));
            entity.setCountry_code(MapUtils.getString(params, "country_code", ""));

            // The insert runs before the reply is built, so the returned body is the same entity
            // object that was passed to the service.
            this.locationService.insert(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            this.logger.error("saveLocation is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Failed to save product information.")));
        }
    }

    /**
     * Loads the existing record, then overwrites every listed field from the body. A key left out
     * of the body therefore resets that field to "" instead of keeping its stored value. For
     * example, sending only {"city_name":"Oslo"} also blanks the name and address. If the service
     * returns null for the id, the first setter throws, and the catch turns that into a 500 reply.
     */
    @PreAuthorize("hasPermission('location', write)")
    @RequestMapping(value = "/update/{id}", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> updateLocation(@RequestBody Map<String, Object> params, @PathVariable final Long id) {
        try {
            String name = MapUtils.getString(params, "name", "");

            LocationEntity entity = this.locationService.getById(id);

            entity.setName(name);
            entity.setParty_id(MapUtils.getString(params, "party_id", ""));
            entity.setAgency_code(MapUtils.getString(params, "agency_code", ""));
            entity.setAddress(MapUtils.getString(params, "address", ""));

            entity.setAddress_info(MapUtils.getString(params, "address_info", ""));
            entity.setParty_name(MapUtils.getString(params, "party_name", ""));

            entity.setCity_name(MapUtils.getString(params, "city_name", ""));
            entity.setStreet(MapUtils.getString(params, "street", ""));
            entity.setState_province_code(MapUtils.getString(params, "state_province_code", ""));
            entity.setPostal_code(MapUtils.getString(params, "postal_code", ""));
            entity.setCountry_code(MapUtils.getString(params, "country_code", ""));
            
            this.locationService.update(entity);

            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            this.logger.error("updateLocation is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Deletes by path id using POST, and replies true when the service call returns without
     * throwing.
     */
    @PreAuthorize("hasPermission('location', delete)")
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> deleteLocation(@PathVariable final Long id) {
        try {
            this.locationService.delete(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            this.logger.error("deleteLocation is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Spring supplies the service through this single constructor.
     */
    public LocationController(final LocationService locationService) {
        this.locationService = locationService;
    }

}
