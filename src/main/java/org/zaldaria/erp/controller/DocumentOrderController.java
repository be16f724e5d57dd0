/*
 * Serves project-scoped REST endpoints under /api/order that page, fetch, delete and inspect
 * stored document orders, each answering with HTTP status plus a result body wrapped in a Mono.
 * Every handler delegates storage work to the injected DocumentOrderService and builds its
 * response with helpers inherited from ControllerBase. The list endpoints first assemble a
 * FilterRequest whose criteria always include the project key, then let the base class turn it
 * into a page and a query wrapper sorted newest first. The single-record lookups all go through
 * handleDocumentOrderData, where the Return-Type request header decides between returning the raw
 * entity and returning a flat map with the stored XML converted to JSON. The shared XML-to-map
 * step, handleXmlContentToJson, is also used per record by pageInfo.
 */
package org.zaldaria.erp.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.zaldaria.auth.model.ApiSchema.HeaderRequest;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.entity.Criteria;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.entity.DocumentOrderEntity;
import org.zaldaria.erp.service.DocumentOrderService;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Most validation failures here are not signalled by HTTP status: a missing project key still
 * returns 200 with code 1004 inside the body, while only caught exceptions produce a 500.
 */
@Tag(name = "订单信息接口", description = "用于处理交货计划/订单等业务信息")
@RestController()
@RequestMapping("/api/order")
public class DocumentOrderController extends ControllerBase {
    /**
     * Logger used for request and timing lines; the catch blocks below log through the logger
     * field inherited from the base class instead.
     */
    private static final Logger log = LoggerFactory.getLogger(DocumentOrderController.class);
    /**
     * The only collaborator, set once by the constructor and shared by every request thread.
     */
    private final DocumentOrderService service;

    @Operation(summary = "获取订单列表信息", description = "分页获取订单列表信息",
            parameters = {
                    @Parameter(name = "Authorization",
                            description = "请求Token",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...",
                            schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "Return-Type",
                            description = "返回类型",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "DocumentData",
                            schema = @Schema(implementation = HeaderRequest.class))
            }
    )
    @PreAuthorize("hasPermission('ORDER', read)")
    @RequestMapping(value = "/pageInfo", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> pageInfo(@RequestBody Map<String, Object> params) {
        // Start time in milliseconds, used only for the elapsed time logged at the end of the
        // request.
        long start = System.currentTimeMillis();
        String projectKey = MapUtils.getString(params, "project_key");
        String documentType = MapUtils.getString(params, "document_type");
        String date = MapUtils.getString(params, "date");
        String pageNumber = MapUtils.getString(params, "current");
        String pageSize = MapUtils.getString(params, "page_size");
        // The flag sent on is the inverse of "detail", and it defaults to false: no detail key
        // gives nonEmpty true, detail=true gives nonEmpty false. It becomes the second argument of
        // Utilities.xmlToJson for every record.
        boolean nonEmpty = !MapUtils.getBoolean(params, "detail", false);
        // isEmpty rejects only null and "", so a key made of spaces passes and is used as the
        // filter value.
        if (StringUtils.isEmpty(projectKey)) {
            return ResponseEntity.status(HttpStatus.OK)
                    .body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        // Defaults to today on the server clock; a non-blank date string is parsed by
        // Utilities.parseDate and then reformatted as yyyy-MM-dd, so only the day part is used in
        // the filter.
        LocalDate queryDate = LocalDate.now();
        if (StringUtils.isNotBlank(date)) {
            queryDate = Utilities.parseDate(date);
        }
        String queryDateFmt = queryDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        FilterRequest filterRequest = new FilterRequest();
        // The criteria list must exist before the group is appended further down, since add is
        // called on the returned list.
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }
        FilterRequest.Pagination pagination = new FilterRequest.Pagination();
        // NumberUtils.toInt falls back to the default on null or unparsable text, so a missing or
        // non-numeric "current" gives page 1 and a bad "page_size" gives 100 rows.
        pagination.setCurrent(NumberUtils.toInt(pageNumber, 1));
        pagination.setPageSize(NumberUtils.toInt(pageSize, 100));
        filterRequest.setPagination(pagination);

        // All conditions go into one nested group joined with "and", and that group is added as a
        // single entry of the filter's criteria for buildQueryWrapper to read.
        Criteria criteriaCondition = new Criteria();
        List<Criteria> criterias = new ArrayList<>();

        Criteria criteria1 = new Criteria();
        criteria1.setColumn("project_key");
        criteria1.setCondition("and");
        criteria1.setOperator("=");
        criteria1.setType("string");
        criteria1.setValue(projectKey);
        criterias.add(criteria1);

        // The document type filter is optional; when it is blank all types in the project are
        // returned for that day.
        if (StringUtils.isNotBlank(documentType)) {
            Criteria criteria2 = new Criteria();
            criteria2.setColumn("document_type");
            criteria2.setCondition("and");
            criteria2.setOperator("=");
            criteria2.setType("string");
            criteria2.setValue(documentType);
            criterias.add(criteria2);
        }

        // Always added, so this endpoint only ever returns orders whose create_at matches the
        // query day; with no date given that is today's orders.
        Criteria criteria3 = new Criteria();
        criteria3.setColumn("create_at");
        criteria3.setCondition("and");
        criteria3.setOperator("=");
        criteria3.setType("date");
        criteria3.setValue(queryDateFmt);
        criterias.add(criteria3);

        criteriaCondition.setCondition("and");
        criteriaCondition.setCriterias(criterias);
        filterRequest.getCriterias().add(criteriaCondition);

        IPage<DocumentOrderEntity> page = buildPage(filterRequest);
        QueryWrapper<DocumentOrderEntity> queryWrapper = buildQueryWrapper(filterRequest, null);
        // Newest records come first within the page.
        queryWrapper.orderByDesc(true, "create_at");
        IPage<DocumentOrderEntity> list = service.selectListPage(page, queryWrapper);

        List<Map<String, Object>> resultList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(list.getRecords())) {
            // One async task per record on the common fork-join pool, so converting each record's
            // XML runs in parallel; the page size bounds how many tasks are started.
            List<CompletableFuture<Map<String, Object>>> futures = list.getRecords().stream()
                    .map(record -> CompletableFuture.supplyAsync(() -> {
                        String serial_number = record.getSerial_number();
                        String document_number = record.getDocument_number();
                        String document_type = record.getDocument_type();
                        LocalDateTime create_at = record.getCreate_at();

                        // Converted XML forms the base map; the four fixed keys put afterwards
                        // overwrite any same-named keys that came out of the XML.
                        Map<String, Object> documentData = handleXmlContentToJson(record.getMapping_doc(), nonEmpty);
                        documentData.put("Serial_Number", serial_number);
                        documentData.put("Document_Number", document_number);
                        documentData.put("Document_Type", document_type);
                        // A record with a null create_at makes this throw inside the task, and
                        // join below then rethrows it wrapped in a CompletionException, failing
                        // the whole request since nothing catches it here.
                        documentData.put("Create_Time", create_at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        return documentData;
                    }))
                    .toList();

            // Joining in list order keeps the output in the same newest-first order as the query,
            // whatever order the tasks finish in.
            resultList = futures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toList());
        }

        // Copies current page, size, total and page count from the entity page so the client sees
        // the same paging figures while the records are the converted maps.
        IPage<Map<String, Object>> resultPage = new Page<>(list.getCurrent(), list.getSize(), list.getTotal());
        resultPage.setPages(list.getPages());
        resultPage.setRecords(resultList);

        long end = System.currentTimeMillis();
        log.info(String.format("Query pageInfo end and list size %s. Use times %sms.", resultList.size(), (end - start)));
        return ResponseEntity.status(HttpStatus.OK)
                .body(Mono.just(buildSuccessResult(resultPage)));
    }

    @Operation(summary = "获取订单列表信息", description = "分页获取订单列表信息",
            parameters = {
                    @Parameter(name = "Authorization",
                            description = "请求Token",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...",
                            schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "Return-Type",
                            description = "返回类型",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "DocumentData",
                            schema = @Schema(implementation = HeaderRequest.class))
            }
    )
    @PreAuthorize("hasPermission('ORDER', read)")
    @RequestMapping(value = "/page", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> listEx(@RequestBody FilterRequest filterRequest) {
        // The project key comes from the FilterRequest body itself; empty or null stops the
        // request with code 1004 before any query runs.
        if (StringUtils.isEmpty(filterRequest.getProject_key())) {
            return ResponseEntity.status(HttpStatus.OK)
                    .body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        // Callers may send no criteria at all; an empty list is created so the project group can
        // be added.
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }

        Criteria criteriaCondition = new Criteria();
        List<Criteria> criterias = new ArrayList<>();

        // The project condition is added as its own group next to any criteria the caller sent, so
        // the caller's filters are combined with it rather than replaced.
        Criteria criteria = new Criteria();
        criteria.setColumn("project_key");
        criteria.setCondition("and");
        criteria.setOperator("=");
        criteria.setType("string");
        criteria.setValue(filterRequest.getProject_key());
        criterias.add(criteria);

        criteriaCondition.setCondition("and");
        criteriaCondition.setCriterias(criterias);
        filterRequest.getCriterias().add(criteriaCondition);

        // Read through the base class; a missing header gives null, which fails the
        // case-insensitive match and selects selectListEx.
        String returnType = getHeaderValue("Return-Type");
        IPage<DocumentOrderEntity> page = buildPage(filterRequest);
        QueryWrapper<DocumentOrderEntity> queryWrapper = buildQueryWrapper(filterRequest, null);
        queryWrapper.orderByDesc(true, "create_at");
        IPage<DocumentOrderEntity> list;
        // "DocumentData" in any letter case picks the simpler page query; every other value,
        // including no header, gets the extended list query.
        if (StringUtils.equalsIgnoreCase(returnType, "DocumentData")) {
            list = service.selectSimplePageEx(page, queryWrapper);
        } else {
            list = service.selectListEx(page, queryWrapper);
        }
        return ResponseEntity.status(HttpStatus.OK)
                .body(Mono.just(buildSuccessResult(list)));
    }

    @Operation(summary = "获取报文类型", description = "查询报文类型列表",
            parameters = @Parameter(name = "Authorization",
                    description = "请求Token",
                    required = true,
                    in = ParameterIn.HEADER,
                    example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...",
                    schema = @Schema(implementation = HeaderRequest.class)
            )
    )
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/documentTypes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> findDocumentTypes(@RequestParam String project_key) {
        // Unlike the other endpoints, an empty key answers success with an empty list instead of
        // an error. Spring treats the parameter as required, so a wholly missing key is rejected
        // before this method, while "?project_key=" reaches this branch.
        if (StringUtils.isEmpty(project_key)) {
            return ResponseEntity.status(HttpStatus.OK)
                    .body(Mono.just(buildSuccessResult(new ArrayList<>())));
        }

        List<String> entity = service.selectDocumentTypeList(project_key);
        return ResponseEntity.status(HttpStatus.OK)
                .body(Mono.just(buildSuccessResult(entity)));
    }

    @Operation(summary = "获取订单信息", description = "根据订单标识编号获取订单信息(原始报文)",
            parameters = {
                    @Parameter(name = "Authorization",
                            description = "请求Token",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...",
                            schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "Return-Type",
                            description = "返回类型",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "DocumentData",
                            schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "serial_number",
                            description = "订单标识编号")
            }
    )
    @PreAuthorize("hasPermission('ORDER', read)")
    @RequestMapping(value = "/info/{serial_number}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getOrder(@PathVariable String serial_number) {
        // Any exception from lookup or conversion is turned into a 500 whose body carries code 500
        // and the exception message.
        try {
            log.info("Received request with serial_identifier: {}", serial_number);
            // Looks the record up by its serial number as the id; a miss gives null, which
            // handleDocumentOrderData returns as a successful empty result.
            DocumentOrderEntity entity = service.getById(serial_number);
            return handleDocumentOrderData(entity);
        } catch (Exception ex) {
            logger.error("getOrder is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    @Operation(summary = "获取订单信息", description = "根据报文序号获取订单信息(原始报文)",
            parameters = {
                    @Parameter(name = "Authorization",
                            description = "请求Token",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...",
                            schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "Return-Type",
                            description = "返回类型",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "DocumentData",
                            schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "document_number",
                            description = "报文序号"),
                    @Parameter(name = "project_key",
                            description = "项目标识")
            }
    )
    @PreAuthorize("hasPermission('ORDER', read)")
    @RequestMapping(value = "/info/document/{document_number}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getOrderByDocument(@PathVariable String document_number, @RequestParam String project_key) {
        try {
            // The key check sits inside the try, so it returns before the service is called and
            // before any logging.
            if (StringUtils.isEmpty(project_key)) {
                return ResponseEntity.status(HttpStatus.OK)
                        .body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
            }
            log.info("Received request with project_key: {} and document_number: {}", project_key, document_number);
            // The document number is looked up only within the given project.
            DocumentOrderEntity entity = service.getByDocumentNumber(project_key, document_number);
            return handleDocumentOrderData(entity);
        } catch (Exception ex) {
            logger.error("getOrder is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    @Operation(summary = "获取订单信息", description = "根据订单编号获取订单信息(原始报文)",
            parameters = {
                    @Parameter(name = "Authorization",
                            description = "请求Token",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...",
                            schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "Return-Type",
                            description = "返回类型",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "DocumentData",
                            schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "order_number",
                            description = "订单编号"),
                    @Parameter(name = "project_key",
                            description = "项目标识")
            }
    )
    @PreAuthorize("hasPermission('ORDER', read)")
    @RequestMapping(value = "/info/order/{order_number}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getOrderByOrder(@PathVariable String order_number, @RequestParam String project_key) {
        try {
            // Same flow as the document number lookup, but the service searches by order number
            // within the project.
            if (StringUtils.isEmpty(project_key)) {
                return ResponseEntity.status(HttpStatus.OK)
                        .body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
            }
            log.info("Received request with project_key: {} and order_number: {}", project_key, order_number);
            DocumentOrderEntity entity = service.getByOrderNumber(project_key, order_number);
            return handleDocumentOrderData(entity);
        } catch (Exception ex) {
            logger.error("getOrder is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    @Hidden
    @Operation(summary = "获取订单信息", description = "根据订单编号或报文序号获取订单信息(原始报文)",
            parameters = {
                    @Parameter(name = "Authorization",
                            description = "请求Token",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...",
                            schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "Return-Type",
                            description = "返回类型",
                            required = true,
                            in = ParameterIn.HEADER,
                            example = "DocumentData",
                            schema = @Schema(implementation = HeaderRequest.class)),
                    @Parameter(name = "number",
                            description = "订单编号或报文序号"),
                    @Parameter(name = "project_key",
                            description = "项目标识")
            }
    )
    @PreAuthorize("hasPermission('ORDER', read)")
    @RequestMapping(value = "/info/document_order/{number}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getOrderByDocumentOrder(@PathVariable String number, @RequestParam String project_key) {
        try {
            if (StringUtils.isEmpty(project_key)) {
                return ResponseEntity.status(HttpStatus.OK)
                        .body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
            }
            log.info("Received request with project_key: {} and number: {}", project_key, number);
            // One path value is handed to the service, which resolves it within the project; the
            // result goes through the same Return-Type handling as the other lookups.
            DocumentOrderEntity entity = service.getByDocumentOrderNumber(project_key, number);
            return handleDocumentOrderData(entity);
        } catch (Exception ex) {
            logger.error("getOrder is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Shared by all four single-record lookups so they format results the same way. With
     * Return-Type "DocumentData" the entity becomes a map of eight fixed fields plus
     * "document_data"; with any other header value the entity is returned as is.
     */
    private ResponseEntity<Mono<Object>> handleDocumentOrderData(DocumentOrderEntity entity) {
        String returnType = getHeaderValue("Return-Type");
        if (StringUtils.equalsIgnoreCase(returnType, "DocumentData")) {
            // A missing record is not an error in either branch: both answer 200 with a null
            // result.
            if (Objects.nonNull(entity)) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("serial_number", entity.getSerial_number());
                resultMap.put("document_number", entity.getDocument_number());
                resultMap.put("document_type", entity.getDocument_type());
                resultMap.put("document_at", entity.getDocument_at());
                resultMap.put("order_number", entity.getOrder_number());
                resultMap.put("business_number", entity.getBusiness_number());
                resultMap.put("status", entity.getStatus());
                resultMap.put("create_at", entity.getCreate_at());

                // Conversion always uses false here, whereas pageInfo passes true unless the
                // caller asked for detail.
                Map<String, Object> documentData = handleXmlContentToJson(entity.getMapping_doc(), false);
                resultMap.put("document_data", documentData);
                return ResponseEntity.status(HttpStatus.OK)
                        .body(Mono.just(buildSuccessResult(resultMap)));
            } else {
                return ResponseEntity.status(HttpStatus.OK)
                        .body(Mono.just(buildSuccessResult(null)));
            }
        }
        // Reached for every non-DocumentData header value, and the entity may be null here as
        // well.
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
    }

    @Operation(summary = "删除订单信息", description = "根据订单标识编号删除订单信息",
            parameters = @Parameter(name = "Authorization",
                    description = "请求Token",
                    required = true,
                    in = ParameterIn.HEADER,
                    example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...",
                    schema = @Schema(implementation = HeaderRequest.class)
            )
    )
    @PreAuthorize("hasPermission('ADMIN', 'ALL')")
    @RequestMapping(value = "/delete/{serial_number}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> deleteDocumentOrder(@PathVariable String serial_number) {
        // Returns true whenever the service call does not throw, without reporting whether a row
        // was actually removed.
        try {
            log.info("Received request with serial_number: {}", serial_number);
            service.delete(serial_number);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            logger.error("deleteLocation is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    @Hidden
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/record/{serial_number}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> orderRecord(@PathVariable String serial_number) {
        // Defaults to an empty list so the response always carries a list, even when no serial
        // number text is present.
        List<Map<String, Object>> list = new ArrayList<>();
        if (StringUtils.isNotEmpty(serial_number)) {
            list = service.selectOrderRecordList(serial_number);
        }
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    @Hidden
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/recordError/{serial_number}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> orderRecordError(@PathVariable String serial_number) {
        // Same shape as orderRecord, but reads the error records for the serial number from the
        // service.
        List<Map<String, Object>> list = new ArrayList<>();
        if (StringUtils.isNotEmpty(serial_number)) {
            list = service.selectOrderRecordError(serial_number);
        }
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    /**
     * Null or empty XML yields a new empty HashMap, so callers always get a map they can put keys
     * into; otherwise the text is converted to a JSON string and then parsed into a map, with
     * nonEmpty passed straight to xmlToJson.
     */
    private Map<String, Object> handleXmlContentToJson(String content, boolean nonEmpty) {
        Map<String, Object> resultMap = new HashMap<>();
        if (StringUtils.isNotEmpty(content)) {
            String result = Utilities.xmlToJson(content, nonEmpty);
            resultMap = Utilities.stringToMap(result);
        }
        return resultMap;
    }

    /**
     * Constructor injection sets the final service field.
     */
    public DocumentOrderController(final DocumentOrderService service) {
        this.service = service;
    }
}
