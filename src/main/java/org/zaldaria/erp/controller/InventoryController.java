/*
 * Exposes the inventory REST API under /api/inventory: a filtered page of inventory rows,
 * creating, updating and deleting a product together with its inventory, writing an inventory
 * report file into a project's inbox folder, importing spreadsheet rows, downloading an import
 * template, and listing the records for one vendor number. Create and update each run their own
 * duplicate vendor-number check, then share saveProductAndInventory, which validates the fields,
 * builds a ProductEntity and an InventoryEntity, and passes a "create" or "update" flag to the
 * service. Paging, query building and the success or failure result bodies come from
 * ControllerBase. The controller keeps no state of its own between requests besides the three
 * injected services and the install-dir setting.
 */
package org.zaldaria.erp.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.common.Constants;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.common.utils.ExcelUtils;
import org.zaldaria.common.utils.FileUtil;
import org.zaldaria.common.utils.FileValidator;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.entity.InventoryEntity;
import org.zaldaria.erp.entity.ProductEntity;
import org.zaldaria.erp.service.FileActionService;
import org.zaldaria.erp.service.InventoryService;
import org.zaldaria.erp.service.ProjectConfService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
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
 * Hidden keeps these endpoints out of the generated OpenAPI documentation.
 */
@Hidden
@RestController
@RequestMapping("/api/inventory")
public class InventoryController extends ControllerBase {
    private static final Logger log = LoggerFactory.getLogger(InventoryController.class);

    /**
     * Resolves to an empty string when app.install-dir is not configured.
     */
    @Value("${app.install-dir:}")
    public String appInstallDir;
    /**
     * Set once by the constructor and shared by all requests; it resolves a project's
     * configuration map from its key.
     */
    private final ProjectConfService projectConfService;
    private final FileActionService fileService;
    private final InventoryService inventoryService;

    /**
     * Returns one page of inventory rows, newest first by the creation time of the table aliased
     * as t in the service query; exceptions from the service are not caught here.
     */
    @PreAuthorize("hasPermission('inventory', read)")
    @RequestMapping(value = "/page", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> listEx(@RequestBody FilterRequest filterRequest) {
        // A request without criteria gets an empty list, so the inherited buildQueryWrapper
        // receives a list rather than null.
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }
        IPage<Map<String, Object>> page = buildPage(filterRequest, false);
        QueryWrapper<Map<String, Object>> queryWrapper = buildQueryWrapper(filterRequest, null);
        queryWrapper.orderByDesc(true, "t.create_at");
        IPage<Map<String, Object>> list =   inventoryService.selectInventoryPageEx(page, queryWrapper);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    /**
     * Creates a product and its inventory; project_key is required, and the vendor number must not
     * already exist within that project.
     */
    @PreAuthorize("hasPermission('inventory', write)")
    @RequestMapping(value = "/save", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> saveProduct(@RequestBody Map<String, Object> params) {
        try {
            String vendor_number = MapUtils.getString(params,"vendor_number","");
            String project_key = MapUtils.getString(params,"project_key","");
            // This exception is caught below, so the caller sees the generic save failure message
            // rather than this text.
            if(Utilities.isNullOrEmpty(project_key)){
                throw new RuntimeException("The Project Key cannot be empty.");
            }
            // The lookup runs before the empty vendor_number check in saveProductAndInventory, so
            // an empty number is looked up as "" first.
            InventoryEntity inventoryInfo = inventoryService.getInventoryByVendorNumber(vendor_number,project_key);
            if(null != inventoryInfo){
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(),"Product Number already exists.")));
            }
            return saveProductAndInventory(params,"create", null);
        } catch (Exception ex) {
            log.error("saveProduct is failed.", ex);
            return  ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Failed to save product information.")));
        }
    }
    /**
     * Returns the inventory row with the given id as a map; any service exception becomes a 500
     * carrying the exception message.
     */
    @PreAuthorize("hasPermission('inventory', read)")
    @RequestMapping(value = "/get/{id}", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<Mono<Object>> getProduct(@PathVariable Long id) {
        try {
            Map<String, Object> entity = inventoryService.getInventoryById(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            log.error("getProduct is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage())));
        }
    }

    /**
     * Updates a product and its inventory; unlike create, project_key is not required here.
     */
    @PreAuthorize("hasPermission('inventory', write)")
    @RequestMapping(value = "/update/{id}", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> updateProduct(@RequestBody Map<String, Object> params,@PathVariable Long id) {
        try {
            String vendor_number = MapUtils.getString(params,"vendor_number","");
            String project_key = MapUtils.getString(params,"project_key","");
            InventoryEntity inventoryInfo = inventoryService.getInventoryByVendorNumber(vendor_number,project_key);
            // A match counts as a duplicate only when it belongs to a different record: updating
            // record 7 with its own vendor number finds inventory_id 7 and proceeds, while
            // updating record 8 with that number is rejected.
            if(null != inventoryInfo && !inventoryInfo.getInventory_id().equals(id)){
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(),"Product Number already exists.")));
            }

            return saveProductAndInventory(params,"update", id);
        } catch (Exception ex) {
            log.error("updateProduct is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage())));
        }
    }

    /**
     * Validates the request and saves both entities; each validation failure returns a 500 result
     * with a message instead of throwing, and the checks run in order, so only the first failing
     * rule is reported. inventory_id is null on create and the path id on update.
     */
    private ResponseEntity<Mono<Object>> saveProductAndInventory(Map<String, Object> params, String quantityFlag, Long inventory_id) {
        String vendor_number = MapUtils.getString(params, "vendor_number", "");
        String project_key = MapUtils.getString(params, "project_key", "");
        String name = MapUtils.getString(params, "name", "");
        if (StringUtils.isEmpty(vendor_number) || StringUtils.isEmpty(name)) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Product ID or product name cannot be empty.")));
        }
        String quantity = MapUtils.getString(params, "quantity", "");
        String next_available_quantity = MapUtils.getString(params, "next_available_quantity", "");
        String next_available_date = MapUtils.getString(params, "next_available_date", "");
        String unit = MapUtils.getString(params, "unit", "");
        // quantity is mandatory and must pass Utilities.isInteger, whereas the next-available
        // quantity and date below are checked only when present.
        if (!Utilities.isInteger(quantity)) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Inventory quantity must be an integer.")));
        }
        if (StringUtils.isNotEmpty(next_available_quantity) && !Utilities.isInteger(next_available_quantity)) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), "The next available quantity must be an integer.")));
        }
        if (StringUtils.isNotEmpty(next_available_date) && !Utilities.isValidDateFormat(next_available_date)) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Supported formats for the next available date: yyyy-MM-dd, yyyy/MM/dd, yyyyMMdd.")));
        }
        // The unit is optional and compared case-insensitively: "cs" becomes "CS" and matches,
        // while "kg" fails. Locale.ROOT keeps the upper-casing independent of the server's default
        // locale.
        if (StringUtils.isNotEmpty(unit) && !ArrayUtils.contains("EA,CS,CN".split(","), unit.toUpperCase(Locale.ROOT))) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), "The unit for measurement code must be selected as EA, CS or CN.")));
        }
        ProductEntity newProduct = new ProductEntity();
        newProduct.setVendor_number(vendor_number);
        newProduct.setProject_key(project_key);
        newProduct.setName(name);
        // MapUtils.getDoubleValue yields 0.0 when the key is missing or cannot be converted, so an
        // absent price is stored as 0.0 on both entities.
        newProduct.setPrice(MapUtils.getDoubleValue(params, "price"));
        newProduct.setSize(MapUtils.getString(params, "size", ""));
        newProduct.setWeight(MapUtils.getString(params, "weight", ""));
        newProduct.setColor(MapUtils.getString(params, "color", ""));
        newProduct.setDescription(MapUtils.getString(params, "description", ""));
        newProduct.setSku_number(MapUtils.getString(params, "sku_number", ""));
        newProduct.setUpc_number(MapUtils.getString(params, "upc_number", ""));
        InventoryEntity newInventory = new InventoryEntity();
        newInventory.setInventory_id(inventory_id);
        newInventory.setVendor_number(vendor_number);
        newInventory.setProject_key(project_key);
        // The quantity was validated as an integer text but is stored as a double, so "12" becomes
        // 12.0.
        newInventory.setQuantity(MapUtils.getDoubleValue(params, "quantity"));
        // Stored upper-cased so the saved unit matches one of EA, CS or CN exactly.
        newInventory.setUnit(MapUtils.getString(params, "unit", "").toUpperCase(Locale.ROOT));
        newInventory.setPrice(MapUtils.getDoubleValue(params, "price"));
        newInventory.setNext_available_quantity(MapUtils.getDoubleValue(params, "next_available_quantity"));
        newInventory.setNext_available_date(MapUtils.getString(params, "next_available_date", ""));
        // No default is given, so status is null when the request omits it.
        newInventory.setStatus(MapUtils.getString(params, "status"));
        // Product and inventory are handed over together with the flag; how the flag changes the
        // saved quantity is decided in the service.
        inventoryService.insertProductAndInventory(newProduct, newInventory, quantityFlag);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
    }

    /**
     * Deletes the product and inventory for the id through the service; failures return 500 with
     * the exception message.
     */
    @PreAuthorize("hasPermission('inventory', write)")
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<Mono<Object>> deleteProduct(@PathVariable Long id) {
        try {
            inventoryService.deleteProductAndInventory(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            log.error("deleteProduct is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage())));
        }
    }

    /**
     * Queues an inventory report by writing a file named from the current timestamp into the
     * project's configured operate inbox directory.
     */
    @PreAuthorize("hasPermission('inventory', read)")
    @PostMapping("/report")
    public ResponseEntity<Mono<Object>> sendInventoryReport(@RequestBody Map<String, String> params) {
        try {
            String project_key = MapUtils.getString(params, "project_key");
            if (Utilities.isNullOrEmpty(project_key)) {
                throw new RuntimeException("The project key cannot be empty.");
            } else {
                // The project configuration supplies both the project root directory and the
                // relative inbox directory that is joined to it below.
                Map<String, Object> configMap = this.projectConfService.getConfigByKey(project_key);
                String _projectDir = this.fileService.getProjectRootDir(configMap);
                String _operateInboxDir = Utilities.getMapString(configMap, "operate-inbox-dir", "");

                Path targetInbox = Path.of(_projectDir, _operateInboxDir);
                // An empty inbox setting would make the target the project root itself, so it is
                // rejected along with a directory that does not exist; the resolved path is
                // appended to the message.
                if (Utilities.isNullOrEmpty(_operateInboxDir) || !Files.exists(targetInbox)) {
                    throw new RuntimeException("Please configure the operate inbox directory of the project." + targetInbox);
                }

                // One 14-digit timestamp serves as the business number, the inventory date and the
                // file name, so all three agree for a given report.
                String inventory_date = Utilities.getCurrentDateTime("yyyyMMddHHmmss");
                params.put("business_number", inventory_date);
                params.put("inventory_date", inventory_date);
                // The request map is modified in place, and the written content is built from it
                // along with the action type.
                params.put("action_type", "send-inventory");

                String fileName = "inventory_" + inventory_date + ".xml";
                this.fileService.doActionWrite(targetInbox.toString(), fileName, params);
                return ResponseEntity.status(HttpStatus.OK).body(Mono.just(this.buildSuccessResult(true)));
            }
        } catch (Exception ex) {
            log.error("sendInventoryReport is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(this.buildFailedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage())));
        }
    }
    /**
     * Imports inventory from an uploaded spreadsheet for the project named by the projectKey
     * request parameter. Apart from a missing project key, which returns code 1004, the HTTP
     * status is 200 and the outcome is reported through upload_status and error in the returned
     * map.
     */
    @PreAuthorize("hasPermission('inventory', write)")
    @PostMapping("/import")
    public ResponseEntity<Mono<Object>> uploadRoute(@RequestParam("file") MultipartFile file, HttpServletRequest request) {
        String project_key = request.getParameter("projectKey");
        if (StringUtils.isEmpty(project_key)) {
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }
        FileValidator.validateFile(file, FileValidator.DEFAULT_SHARED_EXTENSIONS);
        Map<String, String> returnMap = new HashMap<>();
        long start = System.currentTimeMillis();
        String original_filename = file.getOriginalFilename();
        try {
            File uploadTempFolder = fileService.getTempFolder();
            // substringAfterLast returns an empty string when the name has no dot, which leaves
            // the stored name ending in a bare dot.
            String ext = StringUtils.substringAfterLast(original_filename, Constants.DOT);
            long size = file.getSize();
            log.info(String.format("Upload file original_filename %s, ext %s, size %s", original_filename, ext, size));
            // The temporary copy gets a 32-character hex name plus the original extension, for
            // example a UUID without hyphens followed by ".xlsx", so concurrent uploads with the
            // same original name do not overwrite each other.
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            String fileUUID = uuid + Constants.DOT + ext;
            File localFile = new File(uploadTempFolder + File.separator + fileUUID);
            returnMap.put("filename", fileUUID);
            returnMap.put("file_size", String.valueOf(size));
            returnMap.put("original_filename", original_filename);
            file.transferTo(localFile);
            // The whole sheet is read into memory as rows of cell strings before the temporary
            // file is removed.
            List<List<String>> data = ExcelUtils.readExcelContentFile(localFile);
            FileUtil.deleteQuietly(localFile);
            if (CollectionUtils.isNotEmpty(data)) {
                List<String> firstLine = data.get(0);
                // The column count of the first row picks the import format: 7 or more columns go
                // to batchInsertInventory, while 6 or fewer are matched by SKU number.
                if (firstLine.size() > 6) {
                    inventoryService.batchInsertInventory(data, project_key);
                }else{
                    inventoryService.batchInsertInventoryBySkuNumber(data, project_key);
                }
                returnMap.put("upload_status", "success");
                log.info(original_filename + " upload success");
            } else {
                returnMap.put("upload_status", "failure");
                returnMap.put("error", "The report data is empty.");
                log.info(original_filename + " upload success");
            }
        } catch (Exception e) {
            log.error(original_filename + " upload failed", e);
            returnMap.put("upload_status", "failure");
            returnMap.put("error", e.getMessage());
        }
        long end = System.currentTimeMillis();
        log.info("Upload file use time " + (end - start) + ", returnMap: " + returnMap);
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));
    }

    /**
     * Streams the import template as an attachment named Inventory_Inquiry_Template.xlsx in either
     * language. A lang header equal to "zh-cn", in any letter case, selects the Chinese template;
     * any other value, or none, gets the default one.
     */
    @PreAuthorize("hasPermission('inventory', read)")
    @PostMapping("/template/download")
    public void downloadTemplate(@RequestBody Map<String, String> params, HttpServletRequest request, HttpServletResponse response) {
        try {
            String language = getHeaderValue("lang");
            File tempFolder = fileService.getTempFolder();
            String resourcePath = "template/Inventory_Inquiry_Template.xlsx";
            if("zh-cn".equalsIgnoreCase(language)){
                resourcePath="template/Inventory_Inquiry_Template_ZH.xlsx";
            }
            ClassPathResource resource = new ClassPathResource(resourcePath);
            // The classpath resource is copied to a uniquely named file in the temp folder because
            // downloadFileStream takes a File, and a resource packed inside a jar cannot be opened
            // as one.
            File templateFile = new File(tempFolder, UUID.randomUUID() + "_Inventory_Inquiry_Template.xlsx");
            try (InputStream template = resource.getInputStream()) {
                FileUtils.copyToFile(template, templateFile);
            }
            FileUtil.downloadFileStream(response, templateFile, "Inventory_Inquiry_Template.xlsx", false);
        } catch (Exception ex) {
            log.error("downloadReport is failed.", ex);
            // On failure only the status is set to 500; no body is written.
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * Lists the inventory records for a vendor number. It is guarded by the purchase read
     * permission rather than the inventory one.
     */
    @PreAuthorize("hasPermission('purchase', read)")
    @RequestMapping(value = "/record/{vendor_number}", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<Mono<Object>> inventoryRecord(@PathVariable String vendor_number) {
        List<Map<String,Object>> list = new ArrayList<>();
        // An empty vendor number skips the query and returns an empty list.
        if(StringUtils.isNotEmpty(vendor_number)){
            list = inventoryService.selectInventoryRecordList(vendor_number);
        }
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }


    /**
     * All three services are injected through this constructor and kept in final fields.
     */
    public InventoryController(final ProjectConfService projectConfService
            ,final FileActionService fileService,final InventoryService inventoryService) {
        this.projectConfService = projectConfService;
        this.fileService = fileService;
        this.inventoryService = inventoryService;
    }
}
