/*
 * Queries and maintains cl_document_order rows and writes their log entries to cl_order_record.
 * The page queries take their filter and ordering from the MyBatis-Plus wrapper segment. The
 * single-row getters return the newest matching row within a project. The record methods tie log
 * entries to a document only through serial_number, so entries for one serial number are read
 * together and never linked by a foreign key here.
 */
package org.zaldaria.erp.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.zaldaria.common.mapper.BaseMapperEx;
import org.zaldaria.erp.entity.DocumentOrderEntity;

/**
 * 收货入库明细表
 *
 */
@Mapper
public interface DocumentOrderMapper extends BaseMapperEx<DocumentOrderEntity> {

    @Override
    @Select("SELECT t.* FROM cl_document_order t ${ew.customSqlSegment}")
    IPage<DocumentOrderEntity> selectPageEx(IPage<DocumentOrderEntity> page, @Param(Constants.WRAPPER) Wrapper<DocumentOrderEntity> queryWrapper);

    /**
     * Reads only the summary columns, so fields outside this list stay null on the returned
     * entities.
     */
    @Select("SELECT t.serial_number, t.document_number, t.document_type, t.document_at, t.order_number, t.business_number, t.amount, t.status, t.create_at FROM cl_document_order t ${ew.customSqlSegment}")
    IPage<DocumentOrderEntity> selectSimplePageEx(IPage<DocumentOrderEntity> page, @Param(Constants.WRAPPER) Wrapper<DocumentOrderEntity> queryWrapper);

    /**
     * Builds the distinct, sorted set of non-empty document types for one project.
     */
    @Select("SELECT DISTINCT t.document_type FROM cl_document_order t WHERE t.project_key=#{project_key} AND t.document_type IS NOT NULL AND t.document_type <> '' ORDER BY t.document_type")
    List<String> selectDocumentTypeList(String project_key);

    /**
     * Unlike the other getters, this one ignores project_key and uses no ordering. It returns an
     * arbitrary row if a serial number repeats across rows.
     */
    @Select("SELECT t.* FROM cl_document_order t WHERE t.serial_number=#{serial_number} LIMIT 1")
    DocumentOrderEntity getBySerialNumber(String serial_number);

    @Select("SELECT t.* FROM cl_document_order t WHERE t.project_key=#{project_key} AND t.document_number=#{document_number} ORDER BY t.create_at DESC LIMIT 1")
    DocumentOrderEntity getByDocumentNumber(String project_key, String document_number);

    @Select("SELECT t.* FROM cl_document_order t WHERE t.project_key=#{project_key} AND t.order_number=#{order_number} ORDER BY t.create_at DESC LIMIT 1")
    DocumentOrderEntity getByOrderNumber(String project_key, String order_number);

    /**
     * One number is matched against both columns. For example, if "A1" is the order_number of an
     * older row and the document_number of a newer row, the newer row is returned.
     */
    @Select("SELECT t.* FROM cl_document_order t WHERE t.project_key=#{project_key} AND (t.document_number=#{number} OR t.order_number=#{number}) ORDER BY t.create_at DESC LIMIT 1")
    DocumentOrderEntity getByDocumentOrderNumber(String project_key, String number);

    /**
     * Returns the number of rows deleted, 0 when nothing matched. Rows in cl_order_record with the
     * same serial number are left in place.
     */
    @Delete("DELETE FROM cl_document_order WHERE serial_number=#{serial_number}")
    int deleteByKey(String serial_number);

    /**
     * create_at is stored to whole seconds, so record_id breaks ties between entries written in
     * the same second.
     */
    @Select("SELECT t.* FROM cl_order_record t WHERE t.serial_number=#{serial_number} ORDER BY t.create_at DESC, t.record_id DESC")
    List<Map<String, Object>> selectOrderRecordList(String serial_number);

    /**
     * LOWER makes the match case-insensitive, so "ERROR" and "Error" are both returned.
     */
    @Select("SELECT t.* FROM cl_order_record t WHERE t.serial_number=#{serial_number} AND LOWER(t.message_code)='error' ORDER BY t.create_at DESC, t.record_id DESC")
    List<Map<String, Object>> selectOrderRecordError(String serial_number);

    /**
     * Inserts exactly one record per call despite the plural name. The database sets create_at
     * with the fraction of a second cut off.
     */
    @Insert("INSERT INTO cl_order_record (serial_number, document_number, business_number, message_code, message_zh, message_en, create_at) VALUES (#{serial_number}, #{document_number}, #{business_number}, #{message_code}, #{message_zh}, #{message_en}, LOCALTIMESTAMP(0))")
    void insertOrderRecordList(String serial_number, String document_number, String business_number, String message_code, String message_zh, String message_en);

}
