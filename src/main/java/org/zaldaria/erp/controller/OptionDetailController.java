/*
 * Serves REST endpoints under /api/optionDetail that page, list, read, create, update, set the
 * active flag of, and delete option detail records through OptionDetailService. Each handler first
 * passes its permission check. It then either feeds the filter request to the inherited buildPage
 * and buildQueryWrapper helpers, or copies request-body keys onto an entity. The outcome is
 * wrapped in a Mono with buildSuccessResult or buildFailedResult. Create and update share the same
 * field mapping and sort-key padding, so a change to one usually belongs in the other. Exceptions
 * raised inside the try blocks are logged and become a 500 reply rather than being rethrown.
 */
package org.zaldaria.erp.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.entity.OptionDetailEntity;
import org.zaldaria.erp.service.OptionDetailService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
@RequestMapping("/api/optionDetail")
public class OptionDetailController extends ControllerBase {
    private static final Logger log = LoggerFactory.getLogger(OptionDetailController.class);
    /**
     * Set once by the constructor; every handler reads and writes option details only through this
     * service.
     */
    private final OptionDetailService optionDetailService;

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/page", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> listEx(@RequestBody FilterRequest filterRequest) {
        // A body with no criteria gets an empty list here, so the paging and query helpers always
        // receive a list rather than null.
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }
        IPage<OptionDetailEntity> page = this.buildPage(filterRequest);
        QueryWrapper<OptionDetailEntity> queryWrapper = this.buildQueryWrapper(filterRequest, null);
        // Active rows sort first, by descending active, and within each group rows follow sort_by
        // ascending. When sort_by compares as text, the zero padding applied on save and update
        // keeps that order numeric: "009" sorts before "010", whereas unpadded "9" would sort
        // after "10".
        queryWrapper.orderByDesc(true, "active");
        queryWrapper.orderByAsc(true, "sort_by");
        IPage<OptionDetailEntity> list = this.optionDetailService.selectListEx(page, queryWrapper);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(list)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/list", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> list() {
        // Takes no criteria from the caller and returns whatever selectList yields, wrapped as a
        // success.
        List<OptionDetailEntity> list = this.optionDetailService.selectList();
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(list)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/info/{id}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getOptionDetail(@PathVariable Long id) {
        try {
            // A missing id is not turned into an error here: whatever getById returns, null
            // included, is wrapped as success, and only a thrown exception reaches the 500 branch.
            OptionDetailEntity entity = this.optionDetailService.getById(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("getOptionDetail is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(this.buildFailedResult(500, ex.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('option', write)")
    @RequestMapping(value = "/save", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> saveOptionDetail(@RequestBody Map<String, Object> params) {
        try {
            // MapUtils.getString returns the "" default when the key is absent or its value is
            // null. It converts non-string values with toString, so a numeric op_code of 5 becomes
            // "5".
            final String op_code = MapUtils.getString(params, "op_code", "");
            final String name = MapUtils.getString(params, "name", "");

            // These exceptions land in the catch below, which replies with a fixed text, "Failed
            // to save product information.". The client therefore never learns which field was
            // empty, and the specific message reaches only the log.
            if (Utilities.isNullOrEmpty(op_code)) {
                throw new RuntimeException("The option code cannot be empty.");
            }
            if (Utilities.isNullOrEmpty(name)) {
                throw new RuntimeException("The name cannot be empty.");
            }

            // A new entity is built and no id is read from the body, so each successful call
            // inserts a new row.
            final OptionDetailEntity entity = new OptionDetailEntity();
            entity.setOp_code(op_code);
            entity.setName(name);
            entity.setValue(MapUtils.getString(params, "value", ""));
            entity.setDescription(MapUtils.getString(params, "description", ""));
            entity.setLang(MapUtils.getString(params, "lang", ""));

            // left-pad the sort key with zeros to three characters
            final String sort_by = MapUtils.getString(params, "sort_by", "").trim();
            // Worked values: "7" formats to "  7" and then to "007", "42" becomes "042", an empty
            // or blank value becomes "000", and "1234" stays "1234" because %3s pads but never
            // truncates.
            entity.setSort_by(String.format("%3s", sort_by).replace(" ", "0"));
            // A missing active key is stored here as an empty string, whereas the activation
            // endpoint defaults it to "0".
            entity.setActive(MapUtils.getString(params, "active", ""));

            this.optionDetailService.insert(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("saveOptionDetail is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(this.buildFailedResult(500, "Failed to save product information.")));
        }
    }

    @PreAuthorize("hasPermission('option', write)")
    @RequestMapping(value = "/update/{id}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> updateOptionDetail(@RequestBody Map<String, Object> params, @PathVariable Long id) {
        try {
            final String op_code = MapUtils.getString(params, "op_code", "");
            final String name = MapUtils.getString(params, "name", "");

            // The checks run before the lookup, so an invalid body fails without loading or
            // changing the stored row. Their messages do reach the client, because this catch
            // forwards ex.getMessage().
            if (Utilities.isNullOrEmpty(op_code)) {
                throw new RuntimeException("The option code cannot be empty.");
            }
            if (Utilities.isNullOrEmpty(name)) {
                throw new RuntimeException("The name cannot be empty.");
            }

            // The loaded row is overwritten field by field. Any key missing from the body resets
            // that field to "" and sort_by to "000", so callers must send the full record rather
            // than a partial patch.
            final OptionDetailEntity entity = this.optionDetailService.getById(id);
            if (Objects.isNull(entity)) {
                throw new RuntimeException("The option does not exist or has been deleted.");
            }
            entity.setOp_code(op_code);
            entity.setName(name);
            entity.setValue(MapUtils.getString(params, "value", ""));
            entity.setDescription(MapUtils.getString(params, "description", ""));
            entity.setLang(MapUtils.getString(params, "lang", ""));

            // left-pad the sort key with zeros to three characters
            final String sort_by = MapUtils.getString(params, "sort_by", "").trim();
            entity.setSort_by(String.format("%3s", sort_by).replace(" ", "0"));
            entity.setActive(MapUtils.getString(params, "active", ""));

            this.optionDetailService.update(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("updateOptionDetail is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(this.buildFailedResult(500, ex.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('option', delete)")
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> deleteOptionDetail(@PathVariable Long id) {
        try {
            // Success is reported as true whenever delete returns without throwing; the id is not
            // looked up beforehand.
            this.optionDetailService.delete(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(true)));
        } catch (Exception ex) {
            logger.error("deleteOptionDetail is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(this.buildFailedResult(500, ex.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('option', write)")
    @RequestMapping(value = "/active/{id}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> activeOptionDetail(@RequestBody Map<String, Object> params, @PathVariable Long id) {
        try {
            // Only the active field changes, and every other column keeps the value just loaded,
            // unlike updateOptionDetail, which rewrites them all.
            final OptionDetailEntity entity = this.optionDetailService.getById(id);
            if (Objects.isNull(entity)) {
                throw new RuntimeException("The option does not exist or has been deleted.");
            }
            // A body without active, or with a null value, sets the flag to "0". No value is
            // rejected, so any string is stored as given.
            final String active = MapUtils.getString(params, "active", "0");
            entity.setActive(active);
            this.optionDetailService.update(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(true)));
        } catch (Exception ex) {
            logger.error("activeOptionDetail is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(this.buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * As the only constructor, it is the one Spring uses to inject the service.
     */
    public OptionDetailController(final OptionDetailService optionDetailService) {
        this.optionDetailService = optionDetailService;
    }
}
