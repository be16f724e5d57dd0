/*
 * Keeps inventory rows and their paired product rows in step, both found by vendor number within a
 * project key, and writes a change record for each quantity change made through the composite
 * paths. Imports arrive as rows of string cells. Each import first validates all of its rows, and
 * throws before any write if it finds any problem. Rows then go either through the upsert path
 * (product, then inventory) or, when keyed by SKU, straight to the inventory merge. The merge adds
 * or replaces quantity by a flag, and addInventoryRecord stores the new and old quantities and
 * their difference.
 */
package org.zaldaria.erp.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.entity.InventoryEntity;
import org.zaldaria.erp.entity.InventoryRecordEntity;
import org.zaldaria.erp.entity.ProductEntity;
import org.zaldaria.erp.mapper.InventoryMapper;
import org.zaldaria.erp.mapper.InventoryRecordMapper;
import org.zaldaria.erp.mapper.ProductMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@DynamicDataSource("master")
public class InventoryService extends CommonService<InventoryMapper, InventoryEntity> {

    /**
     * Accepted unit codes, comma-separated; both validators split this and compare it with the
     * upper-cased cell, so "cs" passes as well as "CS".
     */
    public static final String UNIT_TYPE = "EA,CS,CN";
    /**
     * Product and record tables are reached through these two mappers; the inventory table goes
     * through the inherited baseMapper.
     */
    public final ProductMapper productMapper;
    public final InventoryRecordMapper inventoryRecordMapper;

    public InventoryService(InventoryMapper mapper, ProductMapper productMapper, InventoryRecordMapper inventoryRecordMapper) {
        // Hands the inventory mapper to CommonService, where it becomes baseMapper for every
        // inventory query below.
        super(mapper);
        this.productMapper = productMapper;
        this.inventoryRecordMapper = inventoryRecordMapper;
    }

    public IPage<Map<String, Object>> selectInventoryPageEx(IPage<Map<String, Object>> page,
                                                            QueryWrapper<Map<String, Object>> queryWrapper) {
        // Returns rows as column-name maps rather than entities, paged by the given page object.
        return baseMapper.selectInventoryPageEx(page, queryWrapper);
    }

    @Override
    public InventoryEntity getById(Serializable id) {
        return baseMapper.selectById(id);
    }

    @Override
    public void update(InventoryEntity entity) {
        // Unlike the other services in this package, update and insert here set no timestamps;
        // insertProductAndInventory and updateInventoryData set them themselves before calling the
        // mapper.
        baseMapper.updateById(entity);
    }

    @Override
    public int insert(InventoryEntity entity) {
        return baseMapper.insert(entity);
    }

    public void delete(InventoryEntity entity) {
        baseMapper.deleteById(entity);
    }

    public void delete(Serializable id) {
        baseMapper.deleteById(id);
    }

    public Map<String, Object> getInventoryById(Serializable id) {
        // Returns a column-name map; deleteProductAndInventory reads inventory_id, product_id,
        // vendor_number, quantity and other columns from it.
        return baseMapper.getInventoryById(id);
    }

    public InventoryEntity getInventoryByVendorNumber(String vendor_number, String project_key) {
        // Callers treat a null result as "no inventory for this vendor number in this project" and
        // branch on it.
        return baseMapper.getInventoryByVendorNumber(project_key, vendor_number);
    }

    public void deleteProductAndInventory(Long inventory_id) {
        // 删除库存信息
        Map<String, Object> entity = baseMapper.getInventoryById(inventory_id);
        // The row is loaded before either delete because the record written afterwards needs its
        // stored values.
        baseMapper.deleteById(MapUtils.getLong(entity, "inventory_id"));
        // 删除产品信息
        productMapper.deleteById(MapUtils.getLong(entity, "product_id"));
        // 记录库存删除流水
        InventoryEntity inventoryEntity = new InventoryEntity();
        // This snapshot serves only as the old side of the record; getDoubleValue turns a missing
        // column into 0.0.
        inventoryEntity.setInventory_id(inventory_id);
        inventoryEntity.setVendor_number(MapUtils.getString(entity, "vendor_number"));
        inventoryEntity.setQuantity(MapUtils.getDoubleValue(entity, "quantity"));
        inventoryEntity.setUnit(MapUtils.getString(entity, "unit"));
        inventoryEntity.setPrice(MapUtils.getDoubleValue(entity, "price"));
        inventoryEntity.setNext_available_quantity(MapUtils.getDoubleValue(entity, "next_available_quantity"));
        inventoryEntity.setNext_available_date(MapUtils.getString(entity, "next_available_date"));
        inventoryEntity.setStatus(MapUtils.getString(entity, "status"));
        inventoryEntity.setUpdate_at(LocalDateTime.now());
        // With no new side the record takes the vendor number from this snapshot and has new
        // quantity 0. Example: stored 12 gives content "0.0;12.0" and change -12.
        addInventoryRecord(null, inventoryEntity, "delete");
    }

    /**
     * Upserts by vendor number and project key. quantityFlag is passed on as the record type, and
     * on an existing row "add" sums quantities while any other value replaces them.
     */
    public void insertProductAndInventory(ProductEntity productVo, InventoryEntity inventoryVo, String quantityFlag) {
        // An update names its inventory row by id, so its vendor number may change.
        InventoryEntity stored = null == inventoryVo.getInventory_id() ? null : baseMapper.selectById(inventoryVo.getInventory_id());
        // 先查询产品信息，如果不存在，则新增产品信息
        ProductEntity productEntity = productMapper.getProductByVendorNumber(productVo.getProject_key(),
                null == stored ? productVo.getVendor_number() : stored.getVendor_number());
        if (null == productEntity) {
            // A new product gets both timestamps set here, since the mapper call sets none.
            productVo.setCreate_at(LocalDateTime.now());
            productVo.setUpdate_at(LocalDateTime.now());
            productMapper.insert(productVo);
        } else {
            // An empty name keeps the stored one, but SKU and UPC are always overwritten with the
            // incoming values, even empty ones.
            if (StringUtils.isNotEmpty(productVo.getName())) {
                productEntity.setName(productVo.getName());
            }
            productEntity.setVendor_number(productVo.getVendor_number());
            productEntity.setSku_number(productVo.getSku_number());
            productEntity.setUpc_number(productVo.getUpc_number());
            productEntity.setUpdate_at(LocalDateTime.now());
            productMapper.updateById(productEntity);
        }
        // 再查询库存信息
        InventoryEntity inventoryEntity = null != stored ? stored : baseMapper.getInventoryByVendorNumber(inventoryVo.getProject_key(),
                inventoryVo.getVendor_number());
        if (null == inventoryEntity) {
            // A new inventory row always starts as "disable", whatever status the input held.
            inventoryVo.setStatus("disable");
            inventoryVo.setCreate_at(LocalDateTime.now());
            inventoryVo.setUpdate_at(LocalDateTime.now());
            baseMapper.insert(inventoryVo);
            // With no old side, change equals the full quantity. Example: 30 gives content
            // "30.0;0.0" and change 30.
            addInventoryRecord(inventoryVo, null, quantityFlag);
        } else {
            updateInventoryData(inventoryEntity, inventoryVo, quantityFlag);
        }
    }

    /**
     * 更新库存信息
     */
    private void updateInventoryData(InventoryEntity inventoryEntity, InventoryEntity inventoryVo, String quantityFlag) {
        // Old values are copied first because inventoryEntity is changed in place and then passed
        // as the new side of the record.
        InventoryEntity old = new InventoryEntity();
        old.setVendor_number(inventoryEntity.getVendor_number());
        old.setQuantity(inventoryEntity.getQuantity());
        old.setPrice(inventoryEntity.getPrice());
        double quantity = inventoryVo.getQuantity();
        // Example: stored 10, incoming 5. "add" gives 15 (change +5), any other flag gives 5
        // (change -5).
        if ("add".equalsIgnoreCase(quantityFlag)) {
            quantity = inventoryEntity.getQuantity() + inventoryVo.getQuantity();
        }
        inventoryEntity.setVendor_number(inventoryVo.getVendor_number());
        inventoryEntity.setQuantity(quantity);
        // Upper-cased with the root locale to match the UNIT_TYPE codes; an empty unit keeps the
        // stored one.
        if (StringUtils.isNotEmpty(inventoryVo.getUnit())) {
            inventoryEntity.setUnit(inventoryVo.getUnit().toUpperCase(Locale.ROOT));
        }
        inventoryEntity.setPrice(inventoryVo.getPrice());
        // Price and next available quantity are always replaced; the date and status below change
        // only when given.
        inventoryEntity.setNext_available_quantity(inventoryVo.getNext_available_quantity());
        String available_date = inventoryVo.getNext_available_date();
        if (!Utilities.isNullOrEmpty(inventoryVo.getNext_available_date())) {
            LocalDateTime available_date_time = Utilities.parseDateTime(available_date);
            // The incoming date is parsed and stored again in yyyyMMdd form.
            inventoryEntity.setNext_available_date(Utilities.formatDateTime(available_date_time, "yyyyMMdd"));
        }
        // An empty status keeps the stored one, so an import never changes an existing row's
        // status.
        if (!Utilities.isNullOrEmpty(inventoryVo.getStatus())) {
            inventoryEntity.setStatus(inventoryVo.getStatus());
        }
        inventoryEntity.setUpdate_at(LocalDateTime.now());
        baseMapper.updateById(inventoryEntity);
        addInventoryRecord(inventoryEntity, old, quantityFlag);
    }

    /**
     * 上传产品和库存信息
     */
    @Transactional(rollbackFor = Exception.class)
    public void batchInsertInventory(List<List<String>> data, String project_key) throws Exception {
        // Every row is validated before any write; any collected message aborts the whole import
        // with an Exception carrying the map's text.
        Map<String, String> msg = checkInventoryImportData(data);
        if (MapUtils.isNotEmpty(msg)) {
            throw new Exception(msg.toString());
        }
        // Columns: 0 vendor number, 1 name, 2 quantity, 3 SKU, 4 UPC, 5 unit, 6 price (used for
        // both product and inventory), 7 next available quantity, 8 next available date.
        for (List<String> line : data) {
            // A row's failure is logged and thrown on, so the whole import rolls back under
            // rollbackFor.
            try {
                String vendor_number = Utilities.getCollectionContent(line, 0);
                String unit = Utilities.getCollectionContent(line, 5);
                // 新增产品信息
                ProductEntity newProduct = new ProductEntity();
                newProduct.setVendor_number(vendor_number);
                newProduct.setProject_key(project_key);
                newProduct.setName(Utilities.getCollectionContent(line, 1));
                newProduct.setSku_number(Utilities.getCollectionContent(line, 3));
                newProduct.setUpc_number(Utilities.getCollectionContent(line, 4));
                newProduct.setPrice(NumberUtils.toDouble(Utilities.getCollectionContent(line, 6)));
                newProduct.setUnit(unit);
                // 新增库存信息
                InventoryEntity newInventory = new InventoryEntity();
                newInventory.setVendor_number(vendor_number);
                newInventory.setProject_key(project_key);
                // Passed with flag "add", so on an existing row this quantity is added to stock.
                newInventory.setQuantity(NumberUtils.toDouble(Utilities.getCollectionContent(line, 2)));
                newInventory.setUnit(unit);
                newInventory.setPrice(NumberUtils.toDouble(Utilities.getCollectionContent(line, 6)));
                newInventory.setNext_available_quantity(NumberUtils.toDouble(Utilities.getCollectionContent(line, 7)));
                newInventory.setNext_available_date(Utilities.getCollectionContent(line, 8));
                // 新增产品和库存数据
                insertProductAndInventory(newProduct, newInventory, "add");
            } catch (Exception e) {
                log.error("batchInsertInventory execution failed.", e);
                throw e;
            }
        }
    }

    /**
     * 校验导入数据
     */
    private Map<String, String> checkInventoryImportData(List<List<String>> data) {
        // Gathers problems by kind. Empty vendor numbers are counted; for every other kind the
        // offending vendor numbers are joined with commas.
        Map<String, String> msg = new HashMap<>();
        for (List<String> line : data) {
            String vendor_number = Utilities.getCollectionContent(line, 0);
            String quantity = Utilities.getCollectionContent(line, 2);
            String unit = Utilities.getCollectionContent(line, 5);
            String next_available_quantity = Utilities.getCollectionContent(line, 7);
            String next_available_date = Utilities.getCollectionContent(line, 8);
            if (StringUtils.isEmpty(vendor_number)) {
                // getIntValue gives 0 when the key is absent; the count is stored as text.
                int vendor_number_empty = MapUtils.getIntValue(msg, "vendor_number_empty");
                msg.put("vendor_number_empty", String.valueOf(vendor_number_empty + 1));
            }
            // Quantity is checked with no emptiness guard, unlike the next-available columns
            // below.
            if (!Utilities.isInteger(quantity)) {
                // Splitting the default "" gives {""}, so the list starts with a comma. Example:
                // "V1" gives ",V1", then "V2" gives ",V1,V2".
                String[] mags = MapUtils.getString(msg, "quantity_number", "").split(",");
                mags = ArrayUtils.add(mags, vendor_number);
                msg.put("quantity_number", StringUtils.join(mags, ","));
            }
            if (StringUtils.isNotEmpty(next_available_quantity) && !Utilities.isInteger(next_available_quantity)) {
                String[] mags = MapUtils.getString(msg, "next_available_quantity_number", "").split(",");
                mags = ArrayUtils.add(mags, vendor_number);
                msg.put("next_available_quantity_number", StringUtils.join(mags, ","));
            }
            if (StringUtils.isNotEmpty(next_available_date) && !Utilities.isValidDateFormat(next_available_date)) {
                String[] mags = MapUtils.getString(msg, "next_available_date_format", "").split(",");
                mags = ArrayUtils.add(mags, vendor_number);
                msg.put("next_available_date_format", StringUtils.join(mags, ","));
            }
            // The unit is checked only when present, and case is ignored.
            if (StringUtils.isNotEmpty(unit) && !ArrayUtils.contains(UNIT_TYPE.split(","),
                    unit.toUpperCase(Locale.ROOT))) {
                String[] mags = MapUtils.getString(msg, "unit_contain", "").split(",");
                mags = ArrayUtils.add(mags, vendor_number);
                msg.put("unit_contain", StringUtils.join(mags, ","));
            }
        }
        // An empty map means every row passed.
        return msg;
    }

    /**
     * sku编号上传库存信息
     */
    @Transactional(rollbackFor = Exception.class)
    public void batchInsertInventoryBySkuNumber(List<List<String>> data, String project_key) throws Exception {
        // Same validate-first rule. Rows here are not wrapped in try/catch, so any
        // RuntimeException below rolls back the whole import under rollbackFor.
        Map<String, String> msg = checkInventoryImportDataBySkuNumber(data);
        if (MapUtils.isNotEmpty(msg)) {
            throw new Exception(msg.toString());
        }
        // Columns: 0 SKU, 1 quantity, 2 unit, 3 price, 4 next available quantity, 5 next available
        // date.
        for (List<String> line : data) {
            String sku_number = Utilities.getCollectionContent(line, 0);
            // 根据sku编号查询产品信息
            ProductEntity productEntity = productMapper.getProductBySkuNumber(project_key, sku_number);
            // The SKU must match a product in this project; otherwise the whole import stops.
            if (null == productEntity) {
                throw new RuntimeException(String.format("[%s] 产品编号与SKU编号无法匹配，请检查报告内容。", sku_number));
            }
            String vendor_number = productEntity.getVendor_number();
            // 查询库存信息
            InventoryEntity inventoryEntity = baseMapper.getInventoryByVendorNumber(project_key, vendor_number);
            // The product's vendor number must already have inventory; this path updates rows and
            // never creates them.
            if (null == inventoryEntity) {
                throw new RuntimeException(String.format("[%s] 产品编号库存信息查询失败，请检查报告内容或完善库存信息。", sku_number));
            }
            // 组装库存信息对象数据
            InventoryEntity newInventory = new InventoryEntity();
            newInventory.setVendor_number(vendor_number);
            newInventory.setProject_key(project_key);
            // Merged with flag "add", so this quantity is added to the stored one.
            newInventory.setQuantity(NumberUtils.toDouble(Utilities.getCollectionContent(line, 1)));
            newInventory.setUnit(Utilities.getCollectionContent(line, 2));
            newInventory.setPrice(NumberUtils.toDouble(Utilities.getCollectionContent(line, 3)));
            newInventory.setNext_available_quantity(NumberUtils.toDouble(Utilities.getCollectionContent(line, 4)));
            newInventory.setNext_available_date(Utilities.getCollectionContent(line, 5));
            // 修改库存数据
            updateInventoryData(inventoryEntity, newInventory, "add");
        }
    }

    /**
     * 校验导入数据
     */
    private Map<String, String> checkInventoryImportDataBySkuNumber(List<List<String>> data) {
        // Mirrors checkInventoryImportData with shifted columns, and its lists hold SKU numbers
        // instead of vendor numbers.
        Map<String, String> msg = new HashMap<>();
        for (List<String> line : data) {
            String sku_number = Utilities.getCollectionContent(line, 0);
            String quantity = Utilities.getCollectionContent(line, 1);
            String unit = Utilities.getCollectionContent(line, 2);
            String next_available_quantity = Utilities.getCollectionContent(line, 4);
            String next_available_date = Utilities.getCollectionContent(line, 5);
            if (StringUtils.isEmpty(sku_number)) {
                // The key text "suk_number_empty" is what callers see in the thrown message.
                int sku_number_empty = MapUtils.getIntValue(msg, "suk_number_empty");
                msg.put("suk_number_empty", String.valueOf(sku_number_empty + 1));
            }
            if (!Utilities.isInteger(quantity)) {
                String[] mags = MapUtils.getString(msg, "quantity_number", "").split(",");
                mags = ArrayUtils.add(mags, sku_number);
                msg.put("quantity_number", StringUtils.join(mags, ","));
            }
            if (StringUtils.isNotEmpty(next_available_quantity) && !Utilities.isInteger(next_available_quantity)) {
                String[] mags = MapUtils.getString(msg, "next_available_quantity_number", "").split(",");
                mags = ArrayUtils.add(mags, sku_number);
                msg.put("next_available_quantity_number", StringUtils.join(mags, ","));
            }
            if (StringUtils.isNotEmpty(next_available_date) && !Utilities.isValidDateFormat(next_available_date)) {
                String[] mags = MapUtils.getString(msg, "next_available_date_format", "").split(",");
                mags = ArrayUtils.add(mags, sku_number);
                msg.put("next_available_date_format", StringUtils.join(mags, ","));
            }
            if (StringUtils.isNotEmpty(unit) && !ArrayUtils.contains(UNIT_TYPE.split(","),
                    unit.toUpperCase(Locale.ROOT))) {
                String[] mags = MapUtils.getString(msg, "unit_contain", "").split(",");
                mags = ArrayUtils.add(mags, sku_number);
                msg.put("unit_contain", StringUtils.join(mags, ","));
            }
        }
        return msg;
    }

    /**
     * 添加库存流水记录
     */
    private void addInventoryRecord(InventoryEntity newInventory, InventoryEntity oldInventory, String recordType) {
        // Failures are logged and swallowed so that a record write does not stop the inventory
        // change. A null side counts as quantity 0.
        try {
            double newRecord = null == newInventory ? 0D : newInventory.getQuantity();
            double oldRecord = null == oldInventory ? 0D : oldInventory.getQuantity();
            String old_vendor_number = null == oldInventory ? "" : oldInventory.getVendor_number();
            // Content is "new;old". Example: 15 and 10 give "15.0;10.0".
            String record_content = StringUtils.joinWith(";", newRecord, oldRecord);
            InventoryRecordEntity recordEntity = new InventoryRecordEntity();
            // Falls back to the old side's vendor number, which is the delete case.
            recordEntity.setVendor_number(null == newInventory ? old_vendor_number : newInventory.getVendor_number());
            recordEntity.setQuantity(null == newInventory ? 0D : newInventory.getQuantity());
            // Positive on insert, negative on delete, and the difference on update.
            recordEntity.setChange(newRecord - oldRecord);
            recordEntity.setRecord_content(record_content);
            recordEntity.setRecord_type(recordType);
            recordEntity.setCreate_at(LocalDateTime.now());
            inventoryRecordMapper.insert(recordEntity);
        } catch (Exception e) {
            log.error("addInventoryRecord failed.", e);
        }
    }

    public List<Map<String, Object>> selectInventoryRecordList(String vendor_number) {
        // Returns the stored records for one vendor number, as column-name maps.
        return inventoryRecordMapper.selectInventoryRecordList(vendor_number);
    }
}
