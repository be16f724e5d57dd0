/*
 * REST endpoints under /api/project/field that list, create and upsert field definition rows
 * scoped to a project key, delegating all storage to ProjectFieldService. A row is identified by
 * project key, module_kind, category and schema, and carries description and config as its mutable
 * payload. The update and batch endpoints look a row up by that four-part identity first,
 * inserting when nothing is found and otherwise overwriting only description and config. Write
 * endpoints require the ADMIN permission, listing requires BASIC, and every response body is a
 * Mono wrapping a success or failure result built by ControllerBase.
 */
package org.zaldaria.erp.controller;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.service.ProjectFieldService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * @description The Representational State Transfer(RESTful) http style web request controller class.
 */
@Hidden
@RestController
@RequestMapping("/api/project/field")
public class ProjectFieldController extends ControllerBase {

	private static final Logger log = LoggerFactory.getLogger(ProjectFieldController.class);

	/**
	 * Injected through the constructor; it is the only collaborator and does all lookups, inserts
	 * and updates.
	 */
	private final ProjectFieldService service;

	@PreAuthorize("hasPermission('BASIC', 'ALL')")
	@RequestMapping(value = "/list/{key}", method = RequestMethod.GET, produces = "application/json")
	public ResponseEntity<Mono<Object>> findProjectFieldList(@PathVariable String key) {
		// This check sits outside any try block, so the exception propagates out of the handler
		// instead of becoming the 500 result the write endpoints return.
		if (Utilities.isNullOrEmpty(key)) {
			throw new RuntimeException("The Project key cannot be empty.");
		}

		List<Map<String, Object>> list = service.findProjectFieldList(key);
		return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
	}

	@PreAuthorize("hasPermission('ADMIN', 'ALL')")
	@RequestMapping(value = "/save/{key}", method = RequestMethod.POST, produces = "application/json")
	public ResponseEntity<Mono<Object>> saveEntity(@RequestBody Map<String, Object> params, @PathVariable String key) {
		// Any exception in the body, including the key check, is logged and turned into a 500
		// response with a fixed message rather than the exception text.
		try {
			if (Utilities.isNullOrEmpty(key)) {
				throw new RuntimeException("The Project key cannot be empty.");
			}

			// Always inserts with no prior lookup, so posting the same identity twice calls insert
			// twice; absent or null request fields become empty strings via the MapUtils default.
			Map<String, Object> entity = new HashMap<>();
			entity.put("project_key", key);
			entity.put("module_kind", MapUtils.getString(params, "module_kind", ""));
			entity.put("category", MapUtils.getString(params, "category", ""));
			entity.put("schema", MapUtils.getString(params, "schema", ""));
			entity.put("description", MapUtils.getString(params, "description", ""));
			entity.put("config", MapUtils.getString(params, "config", ""));

			service.insert(entity);
			return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
		} catch (Exception ex) {
			logger.error("save entity is failed.", ex);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(Mono.just(buildFailedResult(500, "Failed to save product information.")));
		}
	}

	@PreAuthorize("hasPermission('ADMIN', 'ALL')")
	@RequestMapping(value = "/update/{key}", method = RequestMethod.POST, produces = "application/json")
	public ResponseEntity<Mono<Object>> updateEntity(@RequestBody Map<String, Object> params,
			@PathVariable String key) {
		try {
			if (Utilities.isNullOrEmpty(key)) {
				throw new RuntimeException("The Project key cannot be empty.");
			}

			// Unlike save, the three identity fields are mandatory here because they are used to
			// find an existing row; each failed check surfaces as a 500 whose message is the
			// exception text.
			String module_kind = MapUtils.getString(params, "module_kind", "");
			if (Utilities.isNullOrEmpty(module_kind)) {
				throw new RuntimeException("The module kind cannot be empty.");
			}

			String category = MapUtils.getString(params, "category", "");
			if (Utilities.isNullOrEmpty(category)) {
				throw new RuntimeException("The category cannot be empty.");
			}

			String schema = MapUtils.getString(params, "schema", "");
			if (Utilities.isNullOrEmpty(schema)) {
				throw new RuntimeException("The schema cannot be empty.");
			}

			// Lookup by the full identity decides the branch: an empty or null result means no
			// matching row, so a new one is built from the request and inserted.
			Map<String, Object> entity = service.getProjectFieldInfo(key, module_kind, category, schema);
			if (MapUtils.isEmpty(entity)) {
				entity = new HashMap<>();
				entity.put("project_key", key);
				entity.put("module_kind", MapUtils.getString(params, "module_kind", ""));
				entity.put("category", MapUtils.getString(params, "category", ""));
				entity.put("schema", MapUtils.getString(params, "schema", ""));
				entity.put("description", MapUtils.getString(params, "description", ""));
				entity.put("config", MapUtils.getString(params, "config", ""));
				
				service.insert(entity);
			} else {
				// On a match only description and config are replaced; identity columns keep the
				// stored values, and any other columns in the returned map are passed back to
				// update unchanged.
				entity.put("description", MapUtils.getString(params, "description", ""));
				entity.put("config", MapUtils.getString(params, "config", ""));

				service.update(entity);
			}

			return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
		} catch (Exception ex) {
			logger.error("update entity is failed.", ex);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(Mono.just(buildFailedResult(500, ex.getMessage())));
		}
	}

	@PreAuthorize("hasPermission('ADMIN', 'ALL')")
	@RequestMapping(value = "/batchUpdate/{key}", method = RequestMethod.POST, produces = "application/json")
	public ResponseEntity<Mono<Object>> batchUpdateEntity(@RequestBody Map<String, Object> params,
			@PathVariable String key) {
		try {
			if (Utilities.isNullOrEmpty(key)) {
				throw new RuntimeException("The Project key cannot be empty.");
			}

			//
			// Param Structure reference information:
			//
			// {
			// 'product' : { 'category': 'abcd/efg', 'schema': 'xxxxxxxxxxxxxx', 'description': 'The data describe ...',
			// 'config': 'xxxxxxxxxx'},
			// 'customer' : { 'category': 'abcd/efg', 'schema': 'xxxxxxxxxxxxxx', 'description': 'The data describe ...',
			// 'config': 'xxxxxxxxxx'},
			// }
			//
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Each top-level request key is treated as a module_kind and its value as a map of
				// string fields.
				logger.info("Key = " + entry.getKey() + ", Value = " + entry.getValue());
				String module_kind = entry.getKey();

				Object object = entry.getValue();
				// The value must be convertible to a String-to-String map; a failure here aborts
				// the loop, leaving entries processed earlier already sent to insert or update.
				Map<String, String> objectMap = Utilities.castMap(object, String.class, String.class);

				// Category and schema are not validated here, so a missing one is looked up and
				// stored as an empty string; e.g. {"product": {"category": "a", "schema": "s"}}
				// yields identity (key, "product", "a", "s") with empty description and config.
				String category = MapUtils.getString(objectMap, "category", "");
				String schema = MapUtils.getString(objectMap, "schema", "");
				String description = MapUtils.getString(objectMap, "description", "");
				String config = MapUtils.getString(objectMap, "config", "");

				Map<String, Object> entity = service.getProjectFieldInfo(key, module_kind, category, schema);
				if (MapUtils.isEmpty(entity)) {
					entity = new HashMap<>();
					entity.put("project_key", key);
					entity.put("module_kind", module_kind);
					entity.put("category", category);
					entity.put("schema", schema);
					entity.put("description", description);
					entity.put("config", config);

					service.insert(entity);
				} else {
					entity.put("description", description);
					entity.put("config", config);

					service.update(entity);
				}
			}

			// The success body echoes the request map, not the stored rows.
			return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(params)));
		} catch (Exception ex) {
			logger.error("update entity is failed.", ex);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(Mono.just(buildFailedResult(500, ex.getMessage())));
		}
	}

	public ProjectFieldController(final ProjectFieldService service) {
		this.service = service;
	}
}
