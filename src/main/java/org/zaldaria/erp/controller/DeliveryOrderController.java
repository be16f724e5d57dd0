/*
 * Serves REST endpoints for delivery order records, each scoped by a project key, and turns each
 * request into calls on DeliveryOrderService for reads and writes. Create, update, copy, import
 * and applied status changes also append an operation record through DocumentOrderService, using
 * code "2001", or "2005" for status. Submitted content is stored twice: as the raw JSON string and
 * as an XML copy made by handleJsonContentToXmlDoc. Reads that ask for document data turn that XML
 * back into a map through responseDeliveryOrderEntity. New records get their serial number from
 * Snowflake, and every reply is wrapped in ResponseEntity and Mono using buildSuccessResult or
 * buildFailedResult from ControllerBase.
 */
package org.zaldaria.erp.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.zaldaria.auth.model.ApiSchema.HeaderRequest;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.entity.Criteria;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.common.utils.FileValidator;
import org.zaldaria.common.utils.Snowflake;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.entity.DeliveryOrderEntity;
import org.zaldaria.erp.service.DeliveryOrderService;
import org.zaldaria.erp.service.DocumentOrderService;
import org.zaldaria.erp.service.FileActionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Mono;

/**
 * 发送报文接口
 *
 */
@Tag(name = "交付信息接口类", description = "用于处理发货通知/发票等业务信息")
@RestController
@RequestMapping("/api/delivery")
public class DeliveryOrderController extends ControllerBase {
    /**
     * Class-level SLF4J logger used for the info-level request traces in this controller.
     */
    private static final Logger log = LoggerFactory.getLogger(DeliveryOrderController.class);

    /**
     * Reads and writes delivery order rows, including the paged queries, lookups by serial or
     * delivery number, inserts, updates and deletes.
     */
    private final DeliveryOrderService deliveryOrderService;
    /**
     * Used here only through insertOrderRecordList, to keep an operation history for each serial
     * number.
     */
    private final DocumentOrderService documentOrderService;

    /**
     * Used only by importReport to store the uploaded file and report its identifiers.
     */
    private final FileActionService fileService;

    @Operation(summary = "获取报文发送列表信息", description = "分页获取报文发送列表信息", parameters = {
            @Parameter(name = "Authorization", description = "请求Token", required = true, in = ParameterIn.HEADER,
                    example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class)),
            @Parameter(name = "Return-Type", description = "返回类型", required = true, in = ParameterIn.HEADER,
                    example = "DocumentData", schema = @Schema(implementation = HeaderRequest.class)),
    })
    @PreAuthorize("hasPermission('DELIVERY', read)")
    @RequestMapping(value = "/page", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> listEx(@RequestBody FilterRequest filterRequest) {
        // Validate the request parameters
        if (StringUtils.isEmpty(filterRequest.getProject_key())) {
            // Validation failures are answered with HTTP 200 and code 1004 in the body, so clients
            // must check the result code rather than the HTTP status.
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        // The client may omit criteria; an empty list is created so the project filter below can
        // be appended.
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }

        // Wraps a single project_key = value condition inside an "and" group and appends it to the
        // client's criteria. For example, criteria [status = new] with project "P1" become [status
        // = new, and(project_key = 'P1')], so the project filter sits alongside the client
        // filters.
        Criteria criteriaCondition = new Criteria();
        List<Criteria> criterias = new ArrayList<>();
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

        // Chooses the result shape; a missing header or any value other than DocumentData selects
        // the full listing.
        String returnType = this.getHeaderValue("Return-Type");

        // Paging and the WHERE clause are both derived from the same filter request by the base
        // class, so the project criterion added above applies to the query.
        IPage<DeliveryOrderEntity> page = this.buildPage(filterRequest);
        QueryWrapper<DeliveryOrderEntity> queryWrapper = this.buildQueryWrapper(filterRequest, null);
        // Newest records come first, ordered by creation time.
        queryWrapper.orderByDesc(true, "create_at");

        IPage<DeliveryOrderEntity> list;
        // Compared ignoring case, so "documentdata" also selects the simple page query.
        if (StringUtils.equalsIgnoreCase(returnType, "DocumentData")) {
            list = deliveryOrderService.selectSimplePageEx(page, queryWrapper);
        } else {
            list = deliveryOrderService.selectListEx(page, queryWrapper);
        }

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    @Operation(summary = "获取报文类型", description = "查询报文类型列表", parameters = {
            @Parameter(name = "Authorization", description = "请求Token", required = true, in = ParameterIn.HEADER,
                    example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class))
    })
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/deliveryTypes", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<Mono<Object>> findDeliveryTypes(@RequestParam String project_key) {
        // Unlike the other handlers, an empty project key here gives a successful empty list
        // rather than the 1004 failure.
        if (StringUtils.isEmpty(project_key)) {
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(new ArrayList<>())));
        } else {
            final List<String> entity = deliveryOrderService.selectDeliveryTypeList(project_key);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        }
    }

    @Operation(summary = "获取发送报文信息", description = "根据ID获取发送报文信息", parameters = {
            @Parameter(name = "Authorization", description = "请求Token", required = true, in = ParameterIn.HEADER,
                    example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class))
    })
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/infoById/{delivery_id}", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<Mono<Object>> infoById(@PathVariable String delivery_id) {
        log.info("Received request with delivery_id: {}", delivery_id);
        // NumberUtils.toLong yields 0 for a null or non-numeric id, so a malformed id looks up id
        // 0 instead of raising an error.
        final DeliveryOrderEntity entity = deliveryOrderService.getById(NumberUtils.toLong(delivery_id));

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
    }

    @Operation(summary = "获取发送报文信息", description = "根据报文标识编号获取发送报文信息", parameters = {
            @Parameter(name = "Authorization", description = "请求Token", required = true, in = ParameterIn.HEADER,
                    example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class)),
            @Parameter(name = "Return-Type", description = "返回类型", required = true, in = ParameterIn.HEADER,
                    example = "DocumentData", schema = @Schema(implementation = HeaderRequest.class))
    })
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/info/{serial_number}", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<Mono<Object>> info(@PathVariable String serial_number, @RequestParam String project_key) {
        // A project key is required because serial numbers are looked up within a project.
        if (StringUtils.isEmpty(project_key)) {
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        log.info("Received request with project_key: {} and serial_number: {}", project_key, serial_number);

        String returnType = this.getHeaderValue("Return-Type");
        // Returns null when no row matches; both response paths below pass that null through as a
        // successful empty result.
        final DeliveryOrderEntity entity = deliveryOrderService.selectBySerialNumber(project_key, serial_number);

        // With the DocumentData header the entity is reshaped and its XML content is turned into a
        // map; otherwise the entity is returned as stored.
        if (StringUtils.equalsIgnoreCase(returnType, "DocumentData")) {
            return this.responseDeliveryOrderEntity(entity);
        }

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
    }

    @Hidden
    @Operation(summary = "获取交付单信息", description = "根据报文序号获取交付单信息(原始报文)", parameters = {
            @Parameter(name = "Authorization", description = "请求Token", required = true, in = ParameterIn.HEADER,
                    example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class)),
            @Parameter(name = "Return-Type", description = "返回类型", required = true, in = ParameterIn.HEADER,
                    example = "DocumentData", schema = @Schema(implementation = HeaderRequest.class)),
            @Parameter(name = "number", description = "订单编号或报文序号"),
            @Parameter(name = "project_key", description = "项目标识"),
    })
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/info/delivery_number/{number}", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<Mono<Object>> getDeliveryOrderByDeliveryNumber(@PathVariable String number, @RequestParam String project_key) {
        // Any exception from the lookup or from converting the content becomes HTTP 500 with the
        // exception message.
        try {
            if (StringUtils.isEmpty(project_key)) {
                return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
            }

            log.info("Received request with project_key: {} and number: {}", project_key, number);

            // Always answers in document shape; this handler does not read the Return-Type header.
            final DeliveryOrderEntity entity = deliveryOrderService.selectByDeliveryNumber(project_key, number);
            return this.responseDeliveryOrderEntity(entity);
        } catch (Exception ex) {
            logger.error("getOrder is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Copies a fixed set of columns into a map, exposing delivery_at under the key delivery_date,
     * and adds the stored XML content converted back to a map as content_data. A null entity still
     * gives a success result, with null data.
     */
    private ResponseEntity<Mono<Object>> responseDeliveryOrderEntity(DeliveryOrderEntity entity) {
        if (Objects.nonNull(entity)) {
            Map<String, Object> resultMap = new HashMap<>();

            resultMap.put("serial_number", entity.getSerial_number());
            resultMap.put("document_number", entity.getDocument_number());
            resultMap.put("order_number", entity.getOrder_number());
            resultMap.put("business_number", entity.getBusiness_number());
            resultMap.put("action_type", entity.getAction_type());
            resultMap.put("delivery_number", entity.getDelivery_number());
            resultMap.put("delivery_type", entity.getDelivery_type());
            resultMap.put("delivery_date", entity.getDelivery_at());
            resultMap.put("status", entity.getStatus());
            resultMap.put("create_at", entity.getCreate_at());
            resultMap.put("update_at", entity.getUpdate_at());

            // An empty or missing XML document yields an empty map, so content_data is never null.
            Map<String, Object> documentData = this.handleXmlContentToJson(entity.getContent_doc());

            resultMap.put("content_data", documentData);

            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(resultMap)));
        }

        // Not finding a record is not treated as an error here.
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(null)));
    }

    @Hidden
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/save/{serial_number}", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> saveDelivery(@RequestBody Map<String, Object> params, @PathVariable String serial_number) {
        // Exceptions, including the empty-serial check below, are logged and answered with HTTP
        // 500 and a fixed message.
        try {
            // Throwing here sends control to the catch block, so an empty serial gets HTTP 500
            // rather than a 1004 code.
            if (Utilities.isNullOrEmpty(serial_number)) {
                throw new RuntimeException("The Order number cannot be empty.");
            }

            // MapUtils.getString returns the "" default when the key is absent, so a missing
            // project_key fails the check below.
            String project_key = MapUtils.getString(params, "project_key", "");

            if (StringUtils.isEmpty(project_key)) {
                return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
            }

            String document_number = MapUtils.getString(params, "document_number", "");
            String business_number = MapUtils.getString(params, "business_number", "");

            DeliveryOrderEntity entity = deliveryOrderService.selectBySerialNumber(project_key, serial_number);

            String content = MapUtils.getString(params, "content", "");
            // The content is expected to be a JSON string; it is parsed only to pull out the
            // purchase order and invoice numbers.
            Map<String, Object> resultMap = Utilities.stringToMap(content);
            String purchase_order_number = MapUtils.getString(resultMap, "purchase_order_number", "");
            String invoice_number = MapUtils.getString(resultMap, "invoice_number", "");

            // The invoice number fills in the business number only when the client sent none. For
            // example, business_number "" with invoice_number "INV-1" stores "INV-1", while
            // business_number "B-7" is kept as is.
            if (StringUtils.isEmpty(business_number) && StringUtils.isNotEmpty(invoice_number)) {
                business_number = invoice_number;
            }

            // Combines the purchase order number and business number with commas to form the
            // business number of the operation record.
            String record_business_number = Utilities.joinWithFilter(",", purchase_order_number, business_number);

            // Only an existing record whose status is "new", ignoring case, is edited in place; a
            // missing record or one in any other status leads to inserting another row with the
            // same serial number.
            if (Objects.nonNull(entity) && entity.getStatus().equalsIgnoreCase("new")) {
                entity.setProject_key(project_key);
                entity.setDocument_number(document_number);
                entity.setAction_type(MapUtils.getString(params, "action_type", ""));
                entity.setOrder_number(purchase_order_number);
                entity.setBusiness_number(business_number);
                entity.setContent(content);
                // The XML copy is rebuilt from the new content so the two stored forms stay in
                // step.
                entity.setContent_doc(handleJsonContentToXmlDoc(content));

                deliveryOrderService.update(entity);

                // 插入操作记录
                documentOrderService.insertOrderRecordList(serial_number, document_number, record_business_number,
                        "2001", "更新发货信息", "Update shipping information.");
            } else {
                // Insert branch, reached both when no record exists and when the existing one has
                // left the "new" status.
                DeliveryOrderEntity newEntity = new DeliveryOrderEntity();

                newEntity.setProject_key(project_key);
                newEntity.setSerial_number(serial_number);
                newEntity.setDocument_number(document_number);
                newEntity.setAction_type(MapUtils.getString(params, "action_type", ""));
                newEntity.setOrder_number(purchase_order_number);
                newEntity.setBusiness_number(business_number);
                newEntity.setContent(content);
                newEntity.setContent_doc(handleJsonContentToXmlDoc(content));
                newEntity.setStatus("new");

                deliveryOrderService.insert(newEntity);
                // Reassigned so the response returns the inserted row rather than the older one
                // that was found.
                entity = newEntity;

                // 插入操作记录
                documentOrderService.insertOrderRecordList(serial_number, document_number, record_business_number,
                        "2001", "添加发货信息", "Add shipping information.");
            }

            // Both branches reply with the saved entity.
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));

        } catch (Exception ex) {
            logger.error("saveDelivery is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Failed to save delivery information.")));
        }
    }

    @Operation(summary = "保存发送报文信息", description = "保存发送报文信息", parameters = {
            @Parameter(name = "Authorization", description = "请求Token", required = true, in = ParameterIn.HEADER,
                    example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class))
    })
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/saveData", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> saveDeliveryData(@RequestBody Map<String, Object> params) {
        // Unlike saveDelivery, the serial number is taken from the body and may be absent.
        try {
            log.info("Received request with params: {}", Utilities.objectToString(params));

            String project_key = MapUtils.getString(params, "project_key", "");

            if (StringUtils.isEmpty(project_key)) {
                return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
            }

            String serial_number = MapUtils.getString(params, "serial_number", "");
            String document_number = MapUtils.getString(params, "document_number", "");
            String business_number = MapUtils.getString(params, "business_number", "");

            // Looked up with whatever serial was sent, which may be "" when the key is missing.
            DeliveryOrderEntity entity = deliveryOrderService.selectBySerialNumber(project_key, serial_number);

            // Content may arrive as a JSON string or as a nested object; objects are serialised so
            // both are stored as the same kind of string.
            Object contentObj = MapUtils.getObject(params, "content");
            String content = "";
            if (contentObj instanceof String) {
                content = (String) contentObj;
            } else {
                content = Utilities.objectToString(contentObj);
            }

            Map<String, Object> resultMap = Utilities.stringToMap(content);
            String purchase_order_number = MapUtils.getString(resultMap, "purchase_order_number", "");
            // Here the record's business number comes only from the purchase order number, unlike
            // saveDelivery, which also joins in business_number.
            String record_business_number = Utilities.joinWithFilter(",", purchase_order_number);
            String invoice_number = MapUtils.getString(resultMap, "invoice_number", "");

            if (StringUtils.isEmpty(business_number) && StringUtils.isNotEmpty(invoice_number)) {
                business_number = invoice_number;
            }

            // When no record matches, a new row is inserted under a fresh Snowflake serial, and
            // any serial_number the client sent is not used.
            if (Objects.isNull(entity)) {
                DeliveryOrderEntity newEntity = new DeliveryOrderEntity();

                newEntity.setProject_key(project_key);
                // Snowflake produces the new serial number, stored as its decimal string.
                newEntity.setSerial_number(String.valueOf(new Snowflake().nextId()));
                newEntity.setDocument_number(document_number);
                newEntity.setAction_type(MapUtils.getString(params, "action_type", ""));
                newEntity.setOrder_number(purchase_order_number);
                newEntity.setBusiness_number(business_number);
                newEntity.setContent(content);
                newEntity.setContent_doc(handleJsonContentToXmlDoc(content));
                newEntity.setStatus("new");

                deliveryOrderService.insert(newEntity);

                // 插入操作记录
                documentOrderService.insertOrderRecordList(newEntity.getSerial_number(), document_number, record_business_number,
                        "2001", "添加发货信息", "Add shipping information.");

                // The reply carries the generated serial number, which the client needs for later
                // calls.
                return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(newEntity)));
            }

            // Update branch; unlike saveDelivery, the existing record's status is not checked, so
            // records in any status are overwritten.
            entity.setProject_key(project_key);
            entity.setDocument_number(document_number);
            entity.setAction_type(MapUtils.getString(params, "action_type", ""));
            entity.setOrder_number(purchase_order_number);
            entity.setBusiness_number(business_number);
            entity.setContent(content);
            entity.setContent_doc(handleJsonContentToXmlDoc(content));

            deliveryOrderService.update(entity);

            // 插入操作记录
            documentOrderService.insertOrderRecordList(serial_number, document_number, record_business_number,
                    "2001", "更新发货信息", "Update shipping information.");

            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));

        } catch (Exception ex) {
            logger.error("saveDelivery is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Failed to save delivery information.")));
        }
    }

    @Hidden
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/status/{serial_number}", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> updateDeliveryStatus(@RequestBody Map<String, Object> params, @PathVariable String serial_number) {
        // Both values default to "" when missing from the body.
        String status = MapUtils.getString(params, "status", "");
        String project_key = MapUtils.getString(params, "project_key", "");

        if (StringUtils.isEmpty(project_key)) {
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        DeliveryOrderEntity entity = deliveryOrderService.selectBySerialNumber(project_key, serial_number);

        // The status changes only when the record exists and both serial and status are non-empty;
        // otherwise nothing is written, yet the reply is still a success.
        if (Objects.nonNull(entity) && StringUtils.isNotEmpty(serial_number) && StringUtils.isNotEmpty(status)) {
            // The update is keyed by delivery id, passed as a string, rather than by serial
            // number.
            deliveryOrderService.updateDeliveryStatus(String.valueOf(entity.getDelivery_id()), status);

            // Built from the entity read before the update, so it records the old and new status,
            // for example "new -> sent".
            String txt = entity.getStatus() + " -> " + status;

            // 插入操作记录
            documentOrderService.insertOrderRecordList(
                    serial_number,
                    "",
                    "",
                    "2005",
                    "更新发货信息状态 - " + txt,
                    "Update shipping information status - " + txt
            );
        }

        // Echoes the request parameters whether or not an update took place.
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(params)));
    }

    @Hidden
    @PreAuthorize("hasPermission('DELIVERY', 'WRITE')")
    @RequestMapping(value = "/copy/{delivery_id}", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> copyDeliveryOrder(@RequestBody Map<String, Object> params, @PathVariable String delivery_id) {
        // Exceptions are logged and answered with HTTP 500 carrying the exception message.
        try {
            String action_type = MapUtils.getString(params, "action_type", "");

            // If no row matches, entity is null and reading its fields below throws, which the
            // catch turns into a 500 reply.
            DeliveryOrderEntity entity = deliveryOrderService.getById(NumberUtils.toLong(delivery_id));

            DeliveryOrderEntity newEntity = new DeliveryOrderEntity();

            newEntity.setProject_key(entity.getProject_key());
            // The copy gets a fresh Snowflake serial and status "new", so it can be edited through
            // the save endpoints independently of the source.
            newEntity.setSerial_number(String.valueOf(new Snowflake().nextId()));
            newEntity.setDocument_number(entity.getDocument_number());
            // A non-blank action_type in the body overrides the source's value; for example, "" or
            // "  " keeps the source action type.
            newEntity.setAction_type(StringUtils.defaultIfBlank(action_type, entity.getAction_type()));
            newEntity.setOrder_number(entity.getOrder_number());
            newEntity.setBusiness_number(entity.getBusiness_number());
            newEntity.setContent(entity.getContent());
            // The XML copy is taken over directly rather than rebuilt from the content.
            newEntity.setContent_doc(entity.getContent_doc());
            newEntity.setStatus("new");

            deliveryOrderService.insert(newEntity);

            // Joins business number before order number, the reverse of the order used in
            // saveDelivery.
            String record_business_number = Utilities.joinWithFilter(",", newEntity.getBusiness_number(), newEntity.getOrder_number());

            // 插入操作记录
            documentOrderService.insertOrderRecordList(
                    newEntity.getSerial_number(),
                    newEntity.getDocument_number(),
                    record_business_number,
                    "2001",
                    "拷贝发货信息",
                    "Copy shipping information."
            );

            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(newEntity)));
        } catch (Exception ex) {
            logger.error("copy delivery is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    @Operation(summary = "删除发送报文信息", description = "根据ID删除发送报文信息", parameters = {
            @Parameter(name = "Authorization", description = "请求Token", required = true, in = ParameterIn.HEADER,
                    example = "Bearer eyJhbGciOiJIUzUxMiJ9.eyJyb2xlIjpb...", schema = @Schema(implementation = HeaderRequest.class))
    })
    @PreAuthorize("hasPermission('DELIVERY', 'DELETE')")
    @RequestMapping(value = "/delete/{delivery_id}", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> deleteDeliveryOrder(@PathVariable Long delivery_id) {
        // Deletion writes no operation record, unlike the other writes in this controller.
        try {
            log.info("Received request with delivery_id: {}", delivery_id);
            deliveryOrderService.delete(delivery_id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            logger.error("delete delivery is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping(value = "/import-report")
    public ResponseEntity<Mono<Object>> importReport(@RequestParam("file") MultipartFile file, @RequestParam("projectKey") String projectKey) {
        // No try block here, so a failure in validation, upload or insert is not turned into a 500
        // result by this method.
        if (StringUtils.isEmpty(projectKey)) {
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        // 校验文件类型
        FileValidator.validateFile(file, FileValidator.DEFAULT_SHARED_EXTENSIONS);

        // The upload result supplies the stored file's uuid and original name; the same map is
        // extended and returned to the client.
        Map<String, Object> returnMap = fileService.uploadAttachment(file, projectKey, "");
        String file_uuid = MapUtils.getString(returnMap, "file_uuid", "");
        String original_filename = MapUtils.getString(returnMap, "original_filename", "");

        String serial_number = String.valueOf(new Snowflake().nextId());

        DeliveryOrderEntity newEntity = new DeliveryOrderEntity();
        newEntity.setProject_key(projectKey);
        newEntity.setSerial_number(serial_number);
        // The original file name is stored as the business number; no content is set, so the
        // record has no XML document.
        newEntity.setBusiness_number(original_filename);
        newEntity.setFile_uuid(file_uuid);
        newEntity.setStatus("new");

        deliveryOrderService.insert(newEntity);

        // 插入操作记录
        documentOrderService.insertOrderRecordList(newEntity.getSerial_number(), file_uuid, original_filename,
                "2001", "导入报告", "Import report.");

        // The row is read back by serial number to obtain its delivery_id for the reply; if it is
        // not found, "" is returned instead.
        DeliveryOrderEntity deliveryOrder = deliveryOrderService.selectBySerialNumber(projectKey, serial_number);
        returnMap.put("serial_number", serial_number);
        returnMap.put("delivery_id", Objects.isNull(deliveryOrder) ? "" : deliveryOrder.getDelivery_id());

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));
    }

    /**
     * Empty content gives "" rather than an XML document; non-empty JSON is converted under the
     * root element "request".
     */
    private String handleJsonContentToXmlDoc(String content) {
        String result = "";
        if (StringUtils.isNotEmpty(content)) {
            result = Utilities.jsonToXml(content, "request");
        }
        return result;
    }

    /**
     * Reverses handleJsonContentToXmlDoc: the XML is converted to a JSON string and then parsed
     * into a map; empty input gives an empty map.
     */
    private Map<String, Object> handleXmlContentToJson(String content) {
        Map<String, Object> resultMap = new HashMap<>();

        if (StringUtils.isNotEmpty(content)) {
            String result = Utilities.xmlToJson(content, false);
            resultMap = Utilities.stringToMap(result);
        }

        return resultMap;
    }

    /**
     * Constructor injection supplies the three services, which are held in final fields.
     */
    public DeliveryOrderController(final DeliveryOrderService deliveryOrderService,
                                   final DocumentOrderService documentOrderService,
                                   final FileActionService fileService) {
        this.deliveryOrderService = deliveryOrderService;
        this.documentOrderService = documentOrderService;
        this.fileService = fileService;
    }
}
