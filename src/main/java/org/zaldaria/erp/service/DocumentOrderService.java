/*
 * Serves document orders from the master data source, mostly by delegating to mapper queries keyed
 * by project and one of several order numbers. getById treats its argument as a serial number.
 * getBySerialNumberList builds a dynamic query from a project, a set of serial numbers and
 * optional column filters. Order records hold message codes and texts per serial number; they can
 * be listed, narrowed to errors or appended, and a failed append is logged instead of thrown.
 */
package org.zaldaria.erp.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.erp.entity.DocumentOrderEntity;
import org.zaldaria.erp.mapper.DocumentOrderMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@DynamicDataSource("master")
public class DocumentOrderService extends CommonService<DocumentOrderMapper, DocumentOrderEntity> {

    private static final Logger log = LoggerFactory.getLogger(DocumentOrderService.class);

    public DocumentOrderService(DocumentOrderMapper mapper) {
        super(mapper);
    }

    public IPage<DocumentOrderEntity> selectSimplePageEx(IPage<DocumentOrderEntity> page, QueryWrapper<DocumentOrderEntity> queryWrapper) {
        return baseMapper.selectSimplePageEx(page, queryWrapper);
    }

    public List<String> selectDocumentTypeList(String project_key) {
        List<String> list = baseMapper.selectDocumentTypeList(project_key);
        // A null or empty mapper result becomes an immutable empty list, so callers can iterate
        // without a null check.
        return CollectionUtils.isEmpty(list) ? Collections.emptyList() : list;
    }

    @Override
    public DocumentOrderEntity getById(Serializable id) {
        // The inherited id lookup is redirected to the serial number through id.toString(), so a
        // null id throws NullPointerException.
        return baseMapper.getBySerialNumber(id.toString());
    }

    public List<DocumentOrderEntity> getBySerialNumberList(String project_key, List<String> serial_number_list, Map<String, Object> condition) {
        QueryWrapper<DocumentOrderEntity> wrapper = new QueryWrapper<>();
        // Column names are raw strings here and in the condition loop, so they must match the
        // table's column names exactly.
        wrapper.eq("project_key", project_key);
        wrapper.in("serial_number", serial_number_list);

        // A null or empty condition adds no filters. Otherwise each entry becomes an equality test
        // that uses its key as the column name.
        if (! (condition == null || condition.isEmpty())) {
            for(Map.Entry<String,Object> entry : condition.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Blank values are skipped. For example, {status=" ", type="A"} adds only type =
                // 'A'.
                if (value == null || StringUtils.isBlank(value.toString()))
                    continue;

                wrapper.eq(key, value);
            }
        }
        
        // Returns all matches as one unpaged list.
        return baseMapper.selectList(wrapper);
    }

    public DocumentOrderEntity getByDocumentNumber(String project_key, String document_number) {
        return baseMapper.getByDocumentNumber(project_key, document_number);
    }

    public DocumentOrderEntity getByOrderNumber(String project_key, String order_number) {
        return baseMapper.getByOrderNumber(project_key, order_number);
    }

    public DocumentOrderEntity getByDocumentOrderNumber(String project_key, String document_order_number) {
        return baseMapper.getByDocumentOrderNumber(project_key, document_order_number);
    }

    /**
     * Deletes by serial number through the mapper's own deleteByKey, matching getById's use of the
     * serial number as the key.
     */
    public void delete(String serial_number) {
        baseMapper.deleteByKey(serial_number);        
    }

    /**
     * Returns the mapper's list as it is, without the empty-list normalisation used for type
     * lists.
     */
    public List<Map<String, Object>> selectOrderRecordList(String serial_number) {
        return baseMapper.selectOrderRecordList(serial_number);
    }

    public List<Map<String, Object>> selectOrderRecordError(String serial_number) {
        return baseMapper.selectOrderRecordError(serial_number);
    }

    public void insertOrderRecordList(String serial_number, String document_number, String business_number, String message_code, String message_zh, String message_en) {
        // Any exception is logged and swallowed, so a failed record insert never interrupts the
        // caller. The caller also gets no signal that it failed.
        try {
            baseMapper.insertOrderRecordList(serial_number, document_number, business_number, message_code, message_zh, message_en);
        } catch (Exception e) {
            log.error("DocumentOrderService insertOrderRecordList error.", e);
        }

    }

}
