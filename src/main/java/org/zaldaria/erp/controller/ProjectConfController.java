/*
 * Exposes REST endpoints that page, list, read, create, update, delete and reconfigure project
 * records, each handled as a plain Map keyed by project_key and passed to ProjectConfService.
 * Paging and every write require the ADMIN permission, while the full list and single lookup need
 * only BASIC. updateEntity and updateConfig act as upserts: they insert a new map when the key has
 * no record and otherwise work on the loaded one. Failures inside the try blocks come back as HTTP
 * 500 with the exception message, except save, which sends a fixed text.
 */
package org.zaldaria.erp.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.entity.Criteria;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.service.ProjectConfService;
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
@RequestMapping("/api/project/config")
public class ProjectConfController extends ControllerBase {
    private static final Logger log = LoggerFactory.getLogger(ProjectConfController.class);
    private final ProjectConfService service;

    @PreAuthorize("hasPermission('ADMIN', 'ALL')")
    @RequestMapping(value = "/page", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> listEx(@RequestBody FilterRequest filterRequest) {
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }

        // Two criteria are appended to whatever the client sent, restricting the page to rows
        // whose project_key is neither empty nor null; c2 needs no value because its operator
        // takes none.
        List<Criteria> criteriaList = new ArrayList<>();
        Criteria c1 = new Criteria();
        c1.setColumn("t.project_key");
        c1.setCondition("and");
        c1.setOperator("<>");
        c1.setType("string");
        c1.setValue("");

        Criteria c2 = new Criteria();
        c2.setColumn("t.project_key");
        c2.setCondition("and");
        c2.setOperator("is not null");
        c2.setType("string");

        criteriaList.add(c1);
        criteriaList.add(c2);

        filterRequest.getCriterias().addAll(criteriaList);

        IPage<Map<String, Object>> page = buildPage(filterRequest);

        QueryWrapper<Map<String, Object>> queryWrapper = buildQueryWrapper(filterRequest, null);
        // Both columns travel as one text and the descending keyword is appended after it, so in
        // SQL it binds to project_key while sort_by keeps the default ascending order.
        queryWrapper.orderByDesc(true, "sort_by, project_key");

        IPage<Map<String, Object>> list = this.service.selectListEx(page, queryWrapper);

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/list", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getProjects() {
        // Returns the service's unpaged project list with no criteria added in this handler;
        // unlike the page endpoint it needs only BASIC.
        List<Map<String, Object>> list = this.service.getProjectList();

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/info/{key}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getEntity(@PathVariable String key) {
        try {
            // A blank key throws inside the try, so it becomes a 500 whose body carries this
            // message.
            if (Utilities.isNullOrEmpty(key)) {
                throw new RuntimeException("The Project key cannot be empty.");
            }

            Map<String, Object> entity = this.service.getById(key);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("get entity is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('ADMIN', 'ALL')")
    @RequestMapping(value = "/save", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> saveEntity(@RequestBody Map<String, Object> params) {
        try {
            String key = MapUtils.getString(params, "project_key", "");
            if (Utilities.isNullOrEmpty(key)) {
                throw new RuntimeException("The Project key cannot be empty.");
            }

            // The map is built from scratch with defaults: sort_by becomes the string 999 and the
            // names and description become empty strings when absent. This handler does not check
            // whether the key already exists before inserting.
            Map<String, Object> entity = new HashMap<>();
            entity.put("project_key", key);
            entity.put("sort_by", MapUtils.getString(params, "sort_by", "999"));
            entity.put("project_name_zh", MapUtils.getString(params, "project_name_zh", ""));
            entity.put("project_name_en", MapUtils.getString(params, "project_name_en", ""));
            entity.put("description", MapUtils.getString(params, "description", ""));

            this.service.insert(entity);
            // The response echoes the inserted map, including the defaults filled in above.
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("save entity is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Failed to save product information.")));
        }
    }

    @PreAuthorize("hasPermission('ADMIN', 'ALL')")
    @RequestMapping(value = "/update/{key}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> updateEntity(@RequestBody Map<String, Object> params, @PathVariable String key) {
        try {
            if (Utilities.isNullOrEmpty(key)) {
                throw new RuntimeException("The Project key cannot be empty.");
            }

            //1.保存数据
            Map<String, Object> entity = this.service.getById(key);
            // For a key with no record, an insert with the same fields takes the place of the
            // update, so this endpoint can also create a project.
            if (MapUtils.isEmpty(entity)) {
                entity = new HashMap<>();
                entity.put("project_key", key);
                entity.put("project_name_zh", MapUtils.getString(params, "project_name_zh", ""));
                entity.put("project_name_en", MapUtils.getString(params, "project_name_en", ""));
                entity.put("description", MapUtils.getString(params, "description", ""));
                entity.put("sort_by", MapUtils.getString(params, "sort_by", "999"));
                this.service.insert(entity);
            } else {
                // Every field is rewritten from params, so an omitted one is reset: sending only
                // sort_by 5 blanks both names and the description and stores 5.
                entity.put("project_name_zh", MapUtils.getString(params, "project_name_zh", ""));
                entity.put("project_name_en", MapUtils.getString(params, "project_name_en", ""));
                entity.put("description", MapUtils.getString(params, "description", ""));
                entity.put("sort_by", MapUtils.getString(params, "sort_by", "999"));
                this.service.update(entity);
            }

            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("update entity is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('ADMIN', 'ALL')")
    @RequestMapping(value = "/delete/{key}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> deleteEntity(@PathVariable String key) {
        try {
            if (Utilities.isNullOrEmpty(key)) {
                throw new RuntimeException("The Project key cannot be empty.");
            }

            // Deletes by key alone; no existence check is made first.
            this.service.delete(key);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            logger.error("delete entity is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('ADMIN', 'ALL')")
    @RequestMapping(value = "/updateConf/{key}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> updateConfig(@RequestBody Map<String, Object> params, @PathVariable String key) {
        try {
            if (Utilities.isNullOrEmpty(key)) {
                throw new RuntimeException("The Project key cannot be empty.");
            }

            // An absent key first gets a minimal insert holding only project_key, so a record
            // exists before updateConfig runs with the config value added below.
            Map<String, Object> entity = this.service.getById(key);
            if (MapUtils.isEmpty(entity)) {
                entity = new HashMap<>();
                entity.put("project_key", key);
                this.service.insert(entity);
            }
            // A missing config key is sent to the service as an empty string.
            entity.put("config", MapUtils.getString(params, "config", ""));

            this.service.updateConfig(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("update entity is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * The service is injected here and held in a final field.
     */
    public ProjectConfController(final ProjectConfService service) {
        this.service = service;
    }
}
