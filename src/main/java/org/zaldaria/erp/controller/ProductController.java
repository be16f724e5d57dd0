/*
 * Serves the /api/product REST endpoints that page, list, create, read, update, delete and
 * spreadsheet-import product records, each reply wrapped in a Mono inside a ResponseEntity built
 * with ControllerBase helpers. Create, update and import all pass their field maps through
 * handleProductData, which copies values onto a ProductEntity before ProductService inserts or
 * updates it. Vendor numbers are checked against existing products for the same project key.
 * Create rejects any match, update rejects a match owned by a different id, and import turns a
 * match into an update. Import saves the upload to FileActionService's temp folder, then gives
 * ExcelUtils a callback that runs insertOrUpdateProduct for each row map.
 */
package org.zaldaria.erp.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.zaldaria.common.Constants;
import org.zaldaria.common.controller.ControllerBase;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.common.utils.ExcelUtils;
import org.zaldaria.common.utils.FileValidator;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.entity.ProductEntity;
import org.zaldaria.erp.service.FileActionService;
import org.zaldaria.erp.service.ProductService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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

@Hidden
@RestController
@RequestMapping("/api/product")
public class ProductController extends ControllerBase {
    private static final Logger log = LoggerFactory.getLogger(ProductController.class);
    private final ProductService productService;
    /**
     * Used only by the import endpoint, to find the temporary folder where uploaded spreadsheets
     * are written before being read.
     */
    private final FileActionService fileService;
    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/page", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> listEx(@RequestBody FilterRequest filterRequest) {
        // Absent criteria are replaced by an empty list so the inherited page and query builders
        // receive a non-null collection.
        if (filterRequest.getCriterias() == null) {
            filterRequest.setCriterias(new ArrayList<>());
        }

        IPage<ProductEntity> page = buildPage(filterRequest, false);

        QueryWrapper<ProductEntity> queryWrapper = buildQueryWrapper(filterRequest, null);
        queryWrapper.orderByDesc(true, "t.vendor_number");

        IPage<ProductEntity> list = this.productService.selectListEx(page, queryWrapper);

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/list", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> list(@RequestParam String project_key) {
        // There is no try block here, so the exception for a missing key propagates out of the
        // handler instead of becoming a failed-result body.
        if (Utilities.isNullOrEmpty(project_key)) {
            throw new RuntimeException("The Project Key cannot be empty.");
        }
        List<ProductEntity> list = this.productService.selectList(project_key);

        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(list)));
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/save", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> saveProduct(@RequestBody Map<String, Object> params) {
        try {
            String vendor_number = MapUtils.getString(params, "vendor_number", "");

            String project_key = MapUtils.getString(params, "project_key", "");
            // Unlike the vendor-number check below, this throw is caught at the end of the method,
            // so the client sees the generic 'Failed to save product information.' text rather
            // than the key message.
            if (Utilities.isNullOrEmpty(project_key)) {
                throw new RuntimeException("The Project Key cannot be empty.");
            }

            //1.验证客户料号必填
            if (StringUtils.isEmpty(vendor_number)) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Product Number cannot be empty.")));
            }
            //2.验证客户料号唯一
            ProductEntity productInfo = this.productService.getProductByVendorNumber(vendor_number, project_key);
            if (null != productInfo) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Product Number already exists.")));

            }
            //3.保存商品数据
            ProductEntity newProduct = new ProductEntity();

            this.handleProductData(newProduct, params);

            this.productService.insert(newProduct);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            log.error("saveProduct is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Failed to save product information.")));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/info/{id}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> getProduct(@PathVariable Long id) {
        try {
            // There is no not-found branch: whatever getById returns for an unknown id goes
            // straight to buildSuccessResult with HTTP 200.
            ProductEntity entity = this.productService.getById(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(entity)));
        } catch (Exception ex) {
            log.error("getProduct is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/update/{id}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> updateProduct(@RequestBody Map<String, Object> params, @PathVariable Long id) {
        try {
            String vendor_number = MapUtils.getString(params, "vendor_number", "");
            String project_key = MapUtils.getString(params, "project_key", "");
            if (Utilities.isNullOrEmpty(project_key)) {
                throw new RuntimeException("The Project Key cannot be empty.");
            }

            //1.验证客户料号必填
            if (StringUtils.isEmpty(vendor_number)) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Product Number cannot be empty.")));
            }
            //2.验证客户料号唯一
            ProductEntity productInfo = this.productService.getProductByVendorNumber(vendor_number, project_key);
            // A match is allowed only when it is the product being updated: updating id 7 with
            // vendor number A passes if A belongs to product 7 and is rejected if A belongs to
            // product 9.
            if (null != productInfo && !productInfo.getProduct_id().equals(id)) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, "Product Number already exists.")));

            }
            //3.保存商品数据
            ProductEntity entity = this.productService.getById(id);

            // Applied on top of the loaded row, so fields sent as Constants.NONE keep their stored
            // values while the other listed fields are overwritten.
            this.handleProductData(entity, params);

            this.productService.update(entity);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            log.error("updateProduct is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Copies a request or spreadsheet row map onto the entity. Project key and vendor number are
     * always written, and price when given or not yet set; each other string field is written
     * unless its value equals Constants.NONE, which lets callers leave a stored value untouched. A
     * key missing from the map is read as an empty string and compared to Constants.NONE like any
     * other value.
     */
    private void handleProductData(ProductEntity newProduct, Map<String, Object> params) {
        newProduct.setProject_key(MapUtils.getString(params, "project_key", ""));
        newProduct.setVendor_number(MapUtils.getString(params, "vendor_number", ""));
        String customer_item_number = MapUtils.getString(params, "customer_item_number", "");
        if (!Constants.NONE.equals(customer_item_number))
            newProduct.setCustomer_item_number(customer_item_number);

        String name = MapUtils.getString(params, "name", "");
        if (!Constants.NONE.equals(name))
            newProduct.setName(name);

        // getDoubleValue yields 0.0 when the key is missing or cannot be converted; a map with no
        // price keeps a stored price, and a new product gets 0.0.
        Double price = MapUtils.getDoubleValue(params, "price");
        if (StringUtils.isNotEmpty(MapUtils.getString(params, "price", "")) || newProduct.getPrice() == null)
            newProduct.setPrice(price);

        String size = MapUtils.getString(params, "size", "");
        if (!Constants.NONE.equals(size))
            newProduct.setSize(size);

        String unit = MapUtils.getString(params, "unit", "");
        if (!Constants.NONE.equals(unit))
            newProduct.setUnit(unit);

        String weight = MapUtils.getString(params, "weight", "");
        if (!Constants.NONE.equals(weight))
            newProduct.setWeight(weight);

        String unit_weight_basis = MapUtils.getString(params, "unit_weight_basis", "");
        if (!Constants.NONE.equals(unit_weight_basis))
            newProduct.setUnit_weight_basis(unit_weight_basis);

        String color = MapUtils.getString(params, "color", "");
        if (!Constants.NONE.equals(color))
            newProduct.setColor(color);

        String description = MapUtils.getString(params, "description", "");
        if (!Constants.NONE.equals(description))
            newProduct.setDescription(description);

        String sku_number = MapUtils.getString(params, "sku_number", "");
        if (!Constants.NONE.equals(sku_number))
            newProduct.setSku_number(sku_number);

        String upc_number = MapUtils.getString(params, "upc_number", "");
        if (!Constants.NONE.equals(upc_number))
            newProduct.setUpc_number(upc_number);

        String shipment_cumulative_quantity = MapUtils.getString(params, "shipment_cumulative_quantity", "");
        if (!Constants.NONE.equals(shipment_cumulative_quantity))
            newProduct.setShipment_cumulative_quantity(shipment_cumulative_quantity);

        String shipment_cumulative_start_date = MapUtils.getString(params, "shipment_cumulative_start_date", "");
        if (!Constants.NONE.equals(shipment_cumulative_start_date))
            newProduct.setShipment_cumulative_start_date(shipment_cumulative_start_date);

        String shipment_cumulative_end_date = MapUtils.getString(params, "shipment_cumulative_end_date", "");
        if (!Constants.NONE.equals(shipment_cumulative_end_date))
            newProduct.setShipment_cumulative_end_date(shipment_cumulative_end_date);

        String payload = MapUtils.getString(params, "payload", "");
        if (!Constants.NONE.equals(payload))
            newProduct.setPayload(payload);
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @PostMapping("/import")
    public ResponseEntity<Mono<Object>> uploadProduct(@RequestParam("file") MultipartFile file, HttpServletRequest request) {
        // The key comes from a request parameter named projectKey, not the project_key used by the
        // JSON endpoints; when it is missing the reply is HTTP 200 with failure code 1004, not an
        // exception.
        final String project_key = request.getParameter("projectKey");
        if (StringUtils.isEmpty(project_key)) {
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildFailedResult(1004, "Project KEY is required.")));
        }

        // This runs before the try, so a validation exception escapes the handler instead of being
        // reported through upload_status.
        FileValidator.validateFile(file, FileValidator.DEFAULT_SHARED_EXTENSIONS);

        Map<String, Object> returnMap = new HashMap<>();
        long start = System.currentTimeMillis();
        String original_filename = file.getOriginalFilename();
        try {
            File uploadTempFolder = fileService.getTempFolder();

            // substringAfterLast returns an empty string when the name has no separator, so such a
            // file is stored under a name ending in the separator with no extension.
            String ext = StringUtils.substringAfterLast(original_filename, Constants.DOT);
            long size = file.getSize();
            log.info(String.format("Upload file original_filename %s, ext %s, size %s", original_filename, ext, size));

            // The stored name ignores the client's file name: report.xlsx becomes 32 hex
            // characters from a random UUID with hyphens removed, then the separator and xlsx, so
            // two uploads of the same file get distinct names.
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            String fileUUID = uuid + Constants.DOT + ext;

            File localFile = new File(uploadTempFolder + File.separator + fileUUID);
            // Name, size and original name are recorded before the transfer so they appear in the
            // response even when a later step fails.
            returnMap.put("filename", fileUUID);
            returnMap.put("file_size", String.valueOf(size));
            returnMap.put("original_filename", original_filename);

            file.transferTo(localFile);

            // columnMap is parsed from a request parameter and handed to ExcelUtils with the saved
            // file; each row map it delivers is upserted under the project key checked above.
            Map<String, Object> columnMap = Utilities.stringToMap(request.getParameter("columnMap"));
            ExcelUtils.readExcelContentMap(localFile, columnMap, rowData -> {
                this.insertOrUpdateProduct(rowData, project_key);
            });

            // Reached only when reading finishes without throwing; per-row failures are caught and
            // logged inside insertOrUpdateProduct, so they do not change this status.
            returnMap.put("upload_status", "success");
            log.info(original_filename + " upload success");
        } catch (Exception e) {
            log.error(original_filename + " upload failed", e);
            returnMap.put("upload_status", "failure");
            returnMap.put("error", e.getMessage());
        }

        long end = System.currentTimeMillis();
        log.info("Upload file use time " + (end - start) + ", returnMap: " + returnMap);
        // HTTP status and result wrapper report success in both outcomes; callers must read
        // upload_status and error in the returned map to tell whether the import worked.
        return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(returnMap)));
    }

    /**
     * Upserts one imported row: rows with a blank vendor number are skipped, an existing product
     * for that number and project is updated, and otherwise a new one is inserted. It is public
     * but not request-mapped, so it carries no permission annotation of its own. Any exception is
     * logged and swallowed, so the callback returns normally and a bad row does not end the
     * import.
     */
    public void insertOrUpdateProduct(Map<String, Object> lineData, String project_key) {
        try {
            //1.客户料号唯一，验证导入数据中该料号是否存在，存在则更新，不存在则插入
            String vendor_number = MapUtils.getString(lineData, "vendor_number", "");
            if (StringUtils.isNotBlank(vendor_number)) {
                ProductEntity productInfo = this.productService.getProductByVendorNumber(vendor_number, project_key);
                if (null == productInfo) {
                    ProductEntity newProductInfo = new ProductEntity();
                    this.handleProductData(newProductInfo, lineData);
                    // Set after handleProductData because that method copies project_key from the
                    // row; the key from the request always wins, even if the row names another
                    // project.
                    newProductInfo.setProject_key(project_key);

                    this.productService.insert(newProductInfo);
                } else {
                    this.handleProductData(productInfo, lineData);
                    productInfo.setProject_key(project_key);

                    this.productService.update(productInfo);
                }
            }
        } catch (Exception e) {
            log.error("batchInsertProduct execution failed.", e);
        }
    }

    @PreAuthorize("hasPermission('BASIC', 'ALL')")
    @RequestMapping(value = "/delete/{id}", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Mono<Object>> deleteProduct(@PathVariable Long id) {
        try {
            this.productService.delete(id);
            return ResponseEntity.status(HttpStatus.OK).body(Mono.just(buildSuccessResult(true)));
        } catch (Exception ex) {
            log.error("deleteProduct is failed.", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Mono.just(buildFailedResult(500, ex.getMessage())));
        }
    }

    /**
     * Both services are injected here and held in final fields.
     */
    public ProductController(final ProductService productService, final FileActionService fileService) {
        this.productService = productService;
        this.fileService = fileService;
    }
}
