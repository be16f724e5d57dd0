/*
 * Provides REST endpoints under /api/option to page, list, read, create, update and delete option
 * records, with persistence handed to the injected OptionService. The paging and listing endpoints
 * hand data straight back from the service. Save and update copy code, name, description and lang
 * from a key/value body into an OptionEntity, using "" for any missing key. Responses are wrapped
 * in a Mono inside a ResponseEntity, and the single-record, save, update and delete handlers log
 * any exception and reply 500.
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
import org.zaldaria.erp.entity.OptionEntity;
import org.zaldaria.erp.service.OptionService;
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
@RequestMapping("/api/option")
public class OptionController extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(OptionController.class);

    /**
     * Injected through the constructor, and used by every handler.
     */
    private final OptionService optionService;

    /**
     * Pages options by the client's filter, newest create_at first. A null criteria list is
     * swapped for an empty one before the query wrapper is built.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/page", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> listEx(@RequestBody FilterRequest filterRequest) {
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }
        IPage<OptionEntity> page = this.buildPage(filterRequest);
        QueryWrapper<OptionEntity> queryWrapper = this.buildQueryWrapper(filterRequest, null);
        queryWrapper.orderByDesc(true, "create_at");
        IPage<OptionEntity> list = this.optionService.selectListEx(page, queryWrapper);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    /**
     * Returns all options unpaged. Exceptions are left to Spring's error handling.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/list", method = RequestMethod.GET, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> list() {
        List<OptionEntity> list = this.optionService.selectList();
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    /**
     * Reads a single option by id. Failures become a 500 reply holding the exception message.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/info/{id}", method = RequestMethod.GET, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> getOption(@PathVariable final Long id) {
        try {
            OptionEntity entity = this.optionService.getById(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            this.logger.error("getOption is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Creates an option with no validation, so empty code or name values are passed to the service
     * as "". A failure answers with a fixed message rather than the exception text.
     */
    @PreAuthorize("hasPermission('option', write)")
    @RequestMapping(value = "/save", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> saveOption(@RequestBody Map<String, Object> params) {
        try {
            String code = MapUtils.getString(params, "code", "");
            String name = MapUtils.getString(params, "name", "");

            OptionEntity entity = new OptionEntity();
            entity.setCode(code);
            entity.setName(name);
            entity.setDescription(MapUtils.getString(params, "description", ""));
            entity.setLang(MapUtils.getString(params, "lang", ""));

            this.optionService.insert(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            this.logger.error("saveOption is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Failed to save product information.")));
        }
    }

    /**
     * Loads the option, then replaces all four fields from the body. Any key that is left out
     * resets its field to "" instead of keeping the stored value. If the service returns null for
     * the id, the setter call throws and the request ends as a 500 reply.
     */
    @PreAuthorize("hasPermission('option', write)")
    @RequestMapping(value = "/update/{id}", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> updateOption(@RequestBody Map<String, Object> params, @PathVariable final Long id) {
        try {
            String code = MapUtils.getString(params, "code", "");
            String name = MapUtils.getString(params, "name", "");

            OptionEntity entity = this.optionService.getById(id);
            entity.setCode(code);
            entity.setName(name);
            entity.setDescription(MapUtils.getString(params, "description", ""));
            entity.setLang(MapUtils.getString(params, "lang", ""));

            this.optionService.update(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            this.logger.error("updateOption is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Deletes by id via POST, and replies true when the service call does not throw.
     */
    @PreAuthorize("hasPermission('option', delete)")
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST, produces = { "application/json" })
    public ResponseEntity<Mono<Object>> deleteOption(@PathVariable final Long id) {
        try {
            this.optionService.delete(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            this.logger.error("deleteOption is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Spring injects the service through this constructor.
     */
    public OptionController(final OptionService optionService) {
        this.optionService = optionService;
    }

}
