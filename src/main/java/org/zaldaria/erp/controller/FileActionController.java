/*
 * Turns JSON requests into XML files written into per-project inbox folders, keeps delivery-order
 * records, and moves order data between the database and Excel sheets. requestAction writes one
 * XML file per listed serial number and, when asked, stores the same XML through
 * insertDeliveryOrder. deliveryAction later reads that stored XML, swaps in the request's
 * serial_number and action_type, and writes it as Order_<serial>.xml. exportAction builds
 * spreadsheet rows from stored mapping XML through handleExcelRowsData and streams the file.
 * orderBatchConfirm reads an uploaded sheet and checks its serial numbers against orders already
 * in RECEIVED status. Every file write first passes ensureInsideDirectory.
 */
package org.zaldaria.erp.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.utils.ExcelUtils;
import org.zaldaria.common.utils.FileUtil;
import org.zaldaria.common.utils.FileValidator;
import org.zaldaria.common.utils.Snowflake;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.entity.DeliveryOrderEntity;
import org.zaldaria.erp.entity.DocumentOrderEntity;
import org.zaldaria.erp.service.DeliveryOrderService;
import org.zaldaria.erp.service.DocumentOrderService;
import org.zaldaria.erp.service.FileActionService;
import org.zaldaria.erp.service.ProjectConfService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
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
 * Left out of the generated OpenAPI documentation. Every endpoint below carries the same
 * hasPermission('BASIC', 'ALL') check.
 */
@Hidden
@RestController
@RequestMapping("/api/file/action")
public class FileActionController extends ControllerBase {

    /**
     * Class-local logger. Several handlers log through the inherited logger field instead, since
     * no other logger is declared here.
     */
    private static final Logger log = LoggerFactory.getLogger(FileActionController.class);

    /**
     * The default after the colon is empty, so the property may be absent. Only deliveryAction
     * reads it, as the fallback when the project config has no "delivery-inbox-dir" entry.
     */
    @Value("${edi.delivery.inbox.dir:}")
    public String deliveryInboxDir;

    /**
     * All four services are final and set once by the constructor at the end of the class.
     */
    private final ProjectConfService projectConfService;
    private final FileActionService fileService;
    private final DeliveryOrderService deliveryOrderService;
    private final DocumentOrderService documentOrderService;

    /**
     * Needs non-empty doc_serial_number and action_type. doc_serial_number may hold several values
     * separated by commas, and each value becomes its own XML file in the project's operate inbox.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/request/operate", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> requestAction(
            @RequestBody Map<String, Object> params) {
        try {
            String project_key = MapUtils.getString(params, "project_key");
            String action_type = MapUtils.getString(params, "action_type");
            String doc_serial_number = MapUtils.getString(params, "doc_serial_number");

            if (Utilities.isNullOrEmpty(doc_serial_number)) {
                throw new RuntimeException("The serial number cannot be empty.");
            }

            if (Utilities.isNullOrEmpty(action_type)) {
                throw new RuntimeException("Unsupported business types.");
            }

            // Splits on bare commas with no trimming. "A1,B2" yields A1.xml and B2.xml, while "A1,
            // B2" yields A1.xml and " B2.xml".
            String[] docSerialNumberArray = doc_serial_number.split(",");

            Map<String, Object> configMap = projectConfService.getConfigByKey(project_key);

            // The inbox path is the project root joined with the configured relative folder name.
            String _projectDir = fileService.getProjectRootDir(configMap);
            String _operateInboxDir = Utilities.getMapString(configMap, "operate-inbox-dir", "");

            Path targetInbox = Path.of(_projectDir, _operateInboxDir);

            // The empty-name check is needed on its own because Path.of(root, "") is the root
            // itself, which would pass the exists test.
            if (Utilities.isNullOrEmpty(_operateInboxDir) || !Files.exists(targetInbox)) {
                throw new RuntimeException("Please configure the operate inbox directory of the project." + targetInbox);
            }

            // The request map is reused and overwritten on each pass. Each file, and each stored
            // record, therefore sees only its own doc_serial_number and a fresh Snowflake
            // serial_number, since both are put before serialisation.
            for (String docSerialNumber : docSerialNumberArray) {
                params.put("doc_serial_number", docSerialNumber);
                params.put("serial_number", String.valueOf(new Snowflake().nextId()));

                // Serialises the whole request map, including keys such as project_key,
                // action_type and delivery_send, and wraps it in a "request" root element.
                String content = new ObjectMapper().writeValueAsString(params);
                String contentXml = handleJsonContentToXmlDoc(content);

                String fileName = docSerialNumber + ".xml";

                // The name check runs before any database insert or write, so a rejected name
                // stops this serial before anything is stored for it.
                ensureInsideDirectory(targetInbox, fileName);

                // The record is inserted before the file is written. If the write throws, the
                // record for this serial and the files of earlier serials stay in place, and the
                // caller gets the 500 result.
                insertDeliveryOrder(params);

                fileService.doActionWrite(targetInbox.toString(), fileName, contentXml);

            }

            // Reached only when every serial number was processed without an exception.
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            // Any failure, including the validation RuntimeExceptions above, becomes HTTP 500
            // carrying the exception message.
            logger.error("Request action is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage())));
        }
    }

    /**
     * Runs only when delivery_send equals "true", ignoring case; any other value, or no value,
     * does nothing. It serialises the same map state as requestAction just did, so content_doc
     * equals the XML written to the inbox for this serial. That XML is what deliveryAction reads
     * back later.
     */
    private void insertDeliveryOrder(Map<String, Object> params) throws Exception {
        // 是否发送
        String delivery_send = MapUtils.getString(params, "delivery_send");

        if ("true".equalsIgnoreCase(delivery_send)) {
            String project_key = MapUtils.getString(params, "project_key");
            String action_type = MapUtils.getString(params, "action_type");
            String serial_number = MapUtils.getString(params, "serial_number");
            String document_number = MapUtils.getString(params, "document_number");
            String business_number = MapUtils.getString(params, "business_number");
            String purchase_order_number = MapUtils.getString(params, "purchase_order_number");
            String content = new ObjectMapper().writeValueAsString(params);

            DeliveryOrderEntity newEntity = new DeliveryOrderEntity();
            newEntity.setProject_key(project_key);
            newEntity.setSerial_number(serial_number);
            newEntity.setDocument_number(document_number);
            newEntity.setAction_type(action_type);
            newEntity.setOrder_number(purchase_order_number);
            newEntity.setBusiness_number(business_number);
            newEntity.setContent(content);
            newEntity.setContent_doc(handleJsonContentToXmlDoc(content));
            // Records start in status "new".
            newEntity.setStatus("new");

            // Purchase order number and business number are combined into one comma-joined value
            // for the order record.
            String record_business_number = Utilities.joinWithFilter(",", purchase_order_number, business_number);

            deliveryOrderService.insert(newEntity);
            // Adds an order record with code 2001 and a message in two languages, keyed by the new
            // Snowflake serial_number.
            documentOrderService.insertOrderRecordList(serial_number, document_number, record_business_number, "2001",
                    "添加报文发送信息", "Add document sending information.");
        }
    }

    /**
     * Second step after requestAction. It looks up the stored delivery record by project and
     * serial, rewrites two XML nodes, and drops the result into the delivery inbox.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/delivery", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> deliveryAction(
            @RequestBody Map<String, Object> params) {
        try {
            String project_key = MapUtils.getString(params, "project_key");

            // A missing project key returns HTTP 200 with failure code 1004, not the 500 path used
            // for the other checks.
            if (StringUtils.isEmpty(project_key)) {
                return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
            }

            String action_type = MapUtils.getString(params, "action_type");
            String serial_number = MapUtils.getString(params, "serial_number");

            if (Utilities.isNullOrEmpty(serial_number)) {
                throw new RuntimeException("The serial number cannot be empty.");
            }

            if (Utilities.isNullOrEmpty(action_type)) {
                throw new RuntimeException("Unsupported business types.");
            }

            Map<String, Object> configMap = projectConfService.getConfigByKey(project_key);

            String _projectDir = fileService.getProjectRootDir(configMap);
            // The project config takes precedence; the deliveryInboxDir property is used only when
            // the config has no entry.
            String _deliveryInboxDir = Utilities.getMapString(configMap, "delivery-inbox-dir", deliveryInboxDir);

            Path targetInbox = Path.of(_projectDir, _deliveryInboxDir);

            if (Utilities.isNullOrEmpty(_deliveryInboxDir) || !Files.exists(targetInbox)) {
                throw new RuntimeException("Please configure the delivery inbox directory of the project. " + targetInbox);
            }

            DeliveryOrderEntity deliveryEntity = deliveryOrderService.selectBySerialNumber(project_key, serial_number);

            // A missing record and a record with empty content_doc both end in the same "Please
            // add delivery details." error.
            String contentDoc = Objects.isNull(deliveryEntity) ? "" : deliveryEntity.getContent_doc();

            if (Utilities.isNullOrEmpty(contentDoc)) {
                throw new RuntimeException("Please add delivery details.");
            }

            // For serial 123 the file is Order_123.xml. Unlike requestAction, this name is built
            // from serial_number, not doc_serial_number.
            String fileName = "Order_" + serial_number + ".xml";

            ensureInsideDirectory(targetInbox, fileName);

            // Only the nodes named serial_number and action_type are replaced, using the values
            // from this request. The rest of the stored XML is written unchanged.
            Map<String, String> replaceData = new HashMap<>();

            replaceData.put("serial_number", serial_number);
            replaceData.put("action_type", action_type);

            String contentXml = Utilities.replaceXmlNodeContent(contentDoc, replaceData);

            fileService.doActionWrite(targetInbox.toString(), fileName, contentXml);

            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            logger.error("Delivery action is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage())));
        }
    }

    /**
     * Same key and field checks as deliveryAction, but no inbox directory is resolved here; the
     * service receives the project key, file uuid and serial.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/deliveryConfirm", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> deliveryConfirmAction(
            @RequestBody Map<String, Object> params) {
        try {
            String project_key = MapUtils.getString(params, "project_key");

            if (StringUtils.isEmpty(project_key)) {
                return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
            }

            String action_type = MapUtils.getString(params, "action_type");
            String serial_number = MapUtils.getString(params, "serial_number");

            if (Utilities.isNullOrEmpty(serial_number)) {
                throw new RuntimeException("The serial number cannot be empty.");
            }

            if (Utilities.isNullOrEmpty(action_type)) {
                throw new RuntimeException("Unsupported business types.");
            }

            DeliveryOrderEntity deliveryEntity = deliveryOrderService.selectBySerialNumber(project_key, serial_number);

            // When no record exists, an empty uuid is still passed on to the service, not rejected
            // here.
            String file_uuid = Objects.isNull(deliveryEntity) ? "" : deliveryEntity.getFile_uuid();

            fileService.handleDeliveryConfirmFile(project_key, file_uuid, serial_number);

            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            logger.error("Delivery confirm action is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage())));
        }
    }


    /**
     * GET endpoint that returns the service's row maps for the given uuid as the success payload.
     * Failures become HTTP 500 with the exception message.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/excelData/{uuid}", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<Mono<Object>> excelData(
            @PathVariable String uuid) {

        try {
            log.info("Received request with uuid: {}", uuid);

            List<Map<String, Object>> entity = fileService.getExcelData(uuid);

            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            logger.error("Failed to retrieve Excel data.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage())));
        }
    }

    /**
     * Writes the spreadsheet straight into the servlet response, so it returns nothing.
     * serial_identifier, action_type and ids must all be non-empty; ids is a comma-separated list
     * of serial numbers.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/orders/unconfirmed")
    public void exportAction(@RequestBody Map<String, String> params, HttpServletResponse response) {

        try {
            String project_key = MapUtils.getString(params, "project_key");
            String action_type = MapUtils.getString(params, "action_type");
            String serial_identifier = MapUtils.getString(params, "serial_identifier");

            if (Utilities.isNullOrEmpty(serial_identifier)) {
                throw new RuntimeException("The serial identifier cannot be empty.");
            }

            if (Utilities.isNullOrEmpty(action_type)) {
                throw new RuntimeException("Unsupported business types.");
            }

            String ids = MapUtils.getString(params, "ids", "");

            if (Utilities.isNullOrEmpty(ids)) {
                throw new RuntimeException("Please select the items to be exported.");
            }

            // status may be null, in which case a null value is placed in the query condition.
            String status = MapUtils.getString(params, "status");
            List<String> idList = Arrays.asList(ids.split(","));
            Map<String, Object> condition = new HashMap<>();

            condition.put("status", status);

            List<DocumentOrderEntity> list = documentOrderService.getBySerialNumberList(project_key, idList, condition);

            // Raised when no stored order matches the given ids and status.
            if (CollectionUtils.isEmpty(list)) {
                throw new RuntimeException("There are no confirmed orders.");
            }

            List<Object> rows = handleExcelRowsData(list);

            // The client-supplied fileName is used twice: its last segment, behind a unique prefix,
            // names the temp file, and the full value is passed as the download name.
            String fileName = MapUtils.getString(params, "fileName", "Orders.xlsx");
            String sheetName = MapUtils.getString(params, "sheetName", "ORDERS");

            File tempFolder = fileService.getTempFolder();

            // A null, missing or non-directory temp folder all stop the export before any file is
            // created.
            if (tempFolder == null || !tempFolder.exists() || !tempFolder.isDirectory()) {
                throw new RuntimeException("Temporary folder is not available.");
            }

            // Only the last path segment is used so the file stays inside the temporary folder
            File templateFile = new File(tempFolder, UUID.randomUUID() + "_" + new File(fileName).getName());

            log.info("Template template file path {}", templateFile.getAbsolutePath());

            // Writes the header row and data rows to the temp file, and the file is then streamed
            // to the client.
            ExcelUtils.createDataExcelFile(templateFile, sheetName, rows);

            FileUtil.downloadFileStream(response, templateFile, fileName, false);
        } catch (RuntimeException ex) {
            log.error("Failed to export file.", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            FileUtil.responseMessage(response, ex.getMessage());
        } catch (Exception ex) {
            log.error("Failed to export file.", ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * Row 0 is a 27-column header. Each data row fills only the first 17 columns, so the ten
     * promised_delivery columns stay blank. One row is added per detail item whose plan quantities
     * sum above zero.
     */
    private List<Object> handleExcelRowsData(List<DocumentOrderEntity> list) {
        List<Object> rows = new ArrayList<>();
        List<String> header = Arrays.asList("serial_number", "document_number", "document_type",
                "purchase_order_number", "purchase_order_date", "buyer_item_number", "line_item_number",
                "quantity", "quantity_unit", "request_delivery_date", "request_delivery_quantity",
                "change_response_type", "change_response_view", "unit_price", "unit_price_basis_code",
                "ack_status (IA/IR)", "ack_unit_price", "promised_delivery_date1", "promised_delivery_quantity1",
                "promised_delivery_date2", "promised_delivery_quantity2", "promised_delivery_date3", "promised_delivery_quantity3",
                "promised_delivery_date4", "promised_delivery_quantity4", "promised_delivery_date5", "promised_delivery_quantity5"
        );

        rows.add(header);

        try {
            // Every exported line defaults to acknowledgement status IA.
            String ack_status = "IA";

            for (DocumentOrderEntity entity : list) {
                String serial_number = entity.getSerial_number();
                String document_number = entity.getDocument_number();
                String document_type = entity.getDocument_type();
                // The stored mapping XML is parsed into a map; an empty mapping_doc gives an empty
                // map and so no data rows for that order.
                Map<String, Object> documentData = handleXmlContentToJson(entity.getMapping_doc());
                String purchase_order_number = MapUtils.getString(documentData, "Purchase_Order_Number", "");
                String purchase_order_date = MapUtils.getString(documentData, "Purchase_Order_Date", "");

                Map<String, Object> detail_items = Utilities.castMap(MapUtils.getObject(documentData, "Detail_Items"), String.class, Object.class);
                List<Map<String, Object>> detail_item_loop = Utilities.castListMap(MapUtils.getObject(detail_items, "Detail_Item_Loop"), String.class, Object.class);

                for (Map<String, Object> detail_item_info : detail_item_loop) {
                    String buyer_item_identifier = MapUtils.getString(detail_item_info, "Buyer_Item_Identifier", "");
                    String seller_item_identifier = MapUtils.getString(detail_item_info, "Seller_Item_Identifier", "");
                    String line_item_number = MapUtils.getString(detail_item_info, "Line_Item_Number", "");
                    String quantity_unit = MapUtils.getString(detail_item_info, "Quantity_Unit", "");
                    // Falls back to the item's own purchase order number when the header-level one
                    // is empty.
                    String item_purchase_order_number = purchase_order_number;
                    if (StringUtils.isEmpty(item_purchase_order_number)) {
                        item_purchase_order_number = MapUtils.getString(detail_item_info, "Purchase_Order_Number", "");
                    }
                    String unit_price = MapUtils.getString(detail_item_info, "Unit_Price", "");
                    String unit_price_basis_code = MapUtils.getString(detail_item_info, "Unit_Price_Basis_Code", "");
                    String change_response_type = MapUtils.getString(detail_item_info, "Change_Response_Type", "");
                    String change_response_view = MapUtils.getString(detail_item_info, "Change_Response_View", "");

                    Map<String, Object> plan_items = Utilities.castMap(MapUtils.getObject(detail_item_info, "Plan_Items"), String.class, Object.class);
                    List<Map<String, Object>> plan_item_loop = Utilities.castListMap(MapUtils.getObject(plan_items, "Plan_Item_Loop"), String.class, Object.class);

                    long totalQuantity = 0;

                    List<String> discreteDateArr = new ArrayList<>();
                    List<String> discreteQtyArr = new ArrayList<>();

                    for (Map<String, Object> plan_item_info : plan_item_loop) {
                        String discrete_quantity = MapUtils.getString(plan_item_info, "Discrete_Quantity", "");
                        // Non-numeric or missing quantities count as 0. "5" and "abc" contribute 5
                        // and 0, and "abc" appears as "0" in the joined quantity text.
                        long quantity = NumberUtils.toLong(discrete_quantity, 0);
                        String request_delivery_date = MapUtils.getString(plan_item_info, "Request_Delivery_Date", "");

                        // A plan line with no Request_Delivery_Date uses its Discrete_Date
                        // instead.
                        if (StringUtils.isEmpty(request_delivery_date)) {
                            request_delivery_date = MapUtils.getString(plan_item_info, "Discrete_Date", "");
                        }

                        discreteDateArr.add(request_delivery_date);
                        discreteQtyArr.add(String.valueOf(quantity));

                        totalQuantity += quantity;
                    }

                    // Items whose plan quantities sum to zero or less, including items with no
                    // plan lines, produce no row. Two plan lines of 10 and 5 give quantity 15,
                    // request_delivery_quantity "10,5", and their two dates joined by a comma in
                    // the same order.
                    if (totalQuantity > 0) {
                        String requestDeliveryDate = String.join(",", discreteDateArr);
                        String requestDeliveryQty = String.join(",", discreteQtyArr);

                        // Each value lines up with the header in order. unit_price appears twice,
                        // the second time pre-filling ack_unit_price.
                        List<Object> column = Arrays.asList(serial_number,
                                document_number,
                                document_type,
                                item_purchase_order_number,
                                purchase_order_date,
                                buyer_item_identifier,
                                line_item_number,
                                totalQuantity,
                                quantity_unit,
                                requestDeliveryDate,
                                requestDeliveryQty,
                                change_response_type,
                                change_response_view,
                                unit_price,
                                unit_price_basis_code,
                                ack_status,
                                unit_price
                        );

                        rows.add(column);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Failed to handle excel rows data.", ex);
            throw new RuntimeException("Failed to handle excel rows data.", ex);
        }

        return rows;
    }

    /**
     * Reads an uploaded sheet and always answers HTTP 200 with a success wrapper; upload_status
     * inside the map tells success from failure. There is no try/catch, so exceptions from
     * validation or reading propagate out of this method.
     */
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/order-batch-confirm")
    public ResponseEntity<Mono<Object>> orderBatchConfirm(
            @RequestParam("file") MultipartFile file,
            @RequestParam("projectKey") String projectKey) {

        if (StringUtils.isEmpty(projectKey)) {
            return ResponseEntity.status(HttpStatus.OK)
                    .body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        FileValidator.validateFile(file, FileValidator.DEFAULT_SHARED_EXTENSIONS);

        Map<String, Object> returnMap = new HashMap<>();

        // Row 0 is treated as the header, mapping each column key to its header text, and the rest
        // are data rows. At least one data row is therefore needed, hence the size > 1 check.
        List<Map<String, Object>> fileData = fileService.readImportExcelData(file, projectKey);

        if (fileData.size() > 1) {
            Map<String, Object> headerMap = fileData.get(0);

            // Finds the column whose header text is exactly "serial_number". Without it, the empty
            // key sends control to the "column is not found" branch.
            String serialNumberKey = headerMap.entrySet().stream()
                    .filter(entry -> "serial_number".equals(entry.getValue()))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse("");

            // A set, so a serial repeated across rows is queried once. Rows without a value add
            // "".
            Set<String> serialNumberList = new HashSet<>();

            if (StringUtils.isNotEmpty(serialNumberKey)) {
                for (int i = 1; i < fileData.size(); i++) {
                    String serialNumber = MapUtils.getString(fileData.get(i), serialNumberKey, "");
                    serialNumberList.add(serialNumber);
                }

                Map<String, Object> condition = new HashMap<>();
                condition.put("status", "RECEIVED");

                // Looks up which uploaded serial numbers already belong to orders in status
                // RECEIVED.
                List<DocumentOrderEntity> list = documentOrderService
                        .getBySerialNumberList(projectKey, serialNumberList.stream().toList(), condition);

                List<String> filterSerialNumberList = list.stream().map(DocumentOrderEntity::getSerial_number).toList();

                // Keeps the data rows whose serial value is not among those RECEIVED orders; the
                // header row is not an order.
                List<Map<String, Object>> filterData = fileData.stream().skip(1).filter(entry -> !filterSerialNumberList.contains(MapUtils.getString(entry, serialNumberKey))).toList();

                // Failure is reported only when no row is left after the filter.
                if (CollectionUtils.isEmpty(filterData)) {
                    returnMap.put("upload_status", "failure");
                    returnMap.put("error", "The order has been confirmed. Please do not perform the same operation again.");
                }
            } else {
                returnMap.put("upload_status", "failure");
                returnMap.put("error", "The serial number column is not found.");
            }
        } else {
            returnMap.put("upload_status", "failure");
            returnMap.put("error", "The imported data is empty");
        }

        // putIfAbsent keeps any failure set above. The full uploaded data, not the filtered list,
        // is always returned.
        returnMap.putIfAbsent("upload_status", "success");
        returnMap.put("data", fileData);

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));
    }

    /**
     * Normalising removes "." and ".." segments before the prefix test. With base /in, "a.xml"
     * resolves to /in/a.xml and passes. "../a.xml" becomes /a.xml, and an absolute name such as
     * "/tmp/a.xml" resolves on its own; both fail startsWith. An empty name resolves to /in itself
     * and is rejected by the equals test.
     */
    private static void ensureInsideDirectory(Path baseDir, String fileName) {
        Path base = baseDir.toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();

        if (!target.startsWith(base) || target.equals(base)) {
            throw new RuntimeException("Invalid file name: " + fileName);
        }
    }

    /**
     * Null or empty JSON gives an empty string. Otherwise the XML root element is named "request",
     * and deliveryAction relies on that stored form.
     */
    private String handleJsonContentToXmlDoc(String content) {
        String result = "";

        if (StringUtils.isNotEmpty(content)) {
            result = Utilities.jsonToXml(content, "request");
        }

        return result;
    }

    /**
     * Returns an empty mutable map for null or empty XML, so callers can read keys without a null
     * check.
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
	 * The only constructor, through which the four services are supplied; each is stored once in
	 * its final field.
	 */
	public FileActionController(final ProjectConfService projectConfService,
								final FileActionService fileService,
								final DeliveryOrderService  deliveryOrderService,
								final DocumentOrderService  documentOrderService) {
		this.projectConfService = projectConfService;
		this.fileService = fileService;
		this.deliveryOrderService = deliveryOrderService;
		this.documentOrderService = documentOrderService;
    }
}
