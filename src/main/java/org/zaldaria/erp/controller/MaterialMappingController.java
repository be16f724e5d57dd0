/*
 * Serves REST endpoints under /api/material/mapping to page, list by project key, read, create,
 * update and delete material mapping records, with storage handed to the injected
 * MaterialMappingService. Paging goes through the inherited ControllerBase builders. The save and
 * update handlers first check that the body carries a non-empty project_key, then copy item fields
 * from the body into the entity. Replies are Monos inside a ResponseEntity, and the single-record,
 * save, update and delete handlers turn any exception into a logged 500 failure reply.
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
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.entity.MaterialMappingEntity;
import org.zaldaria.erp.service.MaterialMappingService;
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
@RequestMapping("/api/material/mapping")
public class MaterialMappingController extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(MaterialMappingController.class);

    /**
     * Set only by the constructor, and the single path to the data store.
     */
    private final MaterialMappingService materialMappingService;

    /**
     * Pages mapping records by the client's filter, newest create_at first. The empty-criteria
     * default keeps the query builder from ever seeing a null list.
     */
    @PreAuthorize("hasPermission('BASIC', read)")
    @RequestMapping(value = "/page", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> listEx(@RequestBody FilterRequest filterRequest) {
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }
        IPage<MaterialMappingEntity> page = this.buildPage(filterRequest);
        QueryWrapper<MaterialMappingEntity> queryWrapper = this.buildQueryWrapper(filterRequest, null);
        queryWrapper.orderByDesc(true, "create_at");
        IPage<MaterialMappingEntity> list = this.materialMappingService.selectListEx(page, queryWrapper);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    /**
     * Lists the mappings for one project key. A null or empty key throws outside any try block, so
     * Spring's error handling decides that response, not the 500 failure helper.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/list/{key}", method = RequestMethod.GET, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> list(@PathVariable final String key) {
        if (Utilities.isNullOrEmpty(key)) {
            throw new RuntimeException("The Project key cannot be empty.");
        }
        List<MaterialMappingEntity> list = this.materialMappingService.selectList(key);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    /**
     * Fetches one mapping by id. Any exception is logged and returned as a 500 reply carrying the
     * exception message.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/info/{id}", method = RequestMethod.GET, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> getMaterialMapping(@PathVariable final Long id) {
        try {
            MaterialMappingEntity entity = this.materialMappingService.getById(id);

            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            this.logger.error("getMaterialMapping is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Requires a non-empty project_key before building anything. The check throws inside the try,
     * so a body without that key gets the fixed-message 500 reply. Missing item fields default to
     * "".
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/save", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> saveMaterialMapping(@RequestBody Map<String, Object> params) {
        try {
            String project_key = MapUtils.getString(params, "project_key", "");

            if (Utilities.isNullOrEmpty(project_key)) {
                throw new RuntimeException("The Project key cannot be empty.");
            }

            MaterialMappingEntity entity = new MaterialMappingEntity();
            entity.setProject_key(project_key);
            entity.setItem_number(MapUtils.getString(params, "item_number", ""));
            entity.setItem_name(MapUtils.getString(params, "item_name", ""));
            entity.setCustomer_item_number(MapUtils.getString(params, "customer_item_number", ""));
    
            // A nested JSON object in payload is stored as JSON text.
            Object payload = MapUtils.getObject(params, "payload", "");
            entity.setPayload(payload instanceof String ? (String) payload : Utilities.objectToString(payload));

            this.materialMappingService.insert(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            this.logger.error("saveMaterialMapping is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Failed to save product information.")));
        }
    }

    /**
     * Runs the same project_key check before the record is loaded, so a missing key fails without
     * touching the store. Every listed field is then overwritten, and keys absent from the body
     * become "".
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/update/{id}", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> updateMaterialMapping(@RequestBody Map<String, Object> params, @PathVariable final Long id) {
        try {
            String project_key = MapUtils.getString(params, "project_key", "");

            if (Utilities.isNullOrEmpty(project_key)) {
                throw new RuntimeException("The Project key cannot be empty.");
            }

            MaterialMappingEntity entity = this.materialMappingService.getById(id);

            entity.setItem_number(MapUtils.getString(params, "item_number", ""));
            entity.setItem_name(MapUtils.getString(params, "item_name", ""));
            entity.setCustomer_item_number(MapUtils.getString(params, "customer_item_number", ""));
    
            Object payload = MapUtils.getObject(params, "payload", "");
            entity.setPayload(payload instanceof String ? (String) payload : Utilities.objectToString(payload));

            // The update is saved before the reply is built, so the body echoes the values that
            // were just written.
            this.materialMappingService.update(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            this.logger.error("updateMaterialMapping is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Deletes by id via POST, replying true on success and 500 with the exception message on
     * failure.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> deleteMaterialMapping(@PathVariable final Long id) {
        try {
            this.materialMappingService.delete(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            this.logger.error("deleteMaterialMapping is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * The only constructor, used by Spring to inject the service.
     */
    public MaterialMappingController(final MaterialMappingService materialMappingService) {
        this.materialMappingService = materialMappingService;
    }

}
