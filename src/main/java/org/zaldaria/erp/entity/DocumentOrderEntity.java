/*
 * MyBatis-Plus entity for one row of cl_document_order, with Lombok's @Data generating its
 * accessors. Unlike DeliveryOrderEntity, it marks no field with @TableId, and each field binds to
 * the column of the same name.
 */
package org.zaldaria.erp.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("cl_document_order")
public class DocumentOrderEntity {

    /**
     * No field here is annotated as the primary key, and none is named id.
     */
    @TableField("serial_number")
    private String serial_number;

    @TableField("document_number")
    private String document_number;

    @TableField("document_type")
    private String document_type;

    @TableField("order_number")
    private String order_number;

    @TableField("business_number")
    private String business_number;

    @TableField("document_doc")
    private String document_doc;

    @TableField("document_at")
    private LocalDateTime document_at;

    /**
     * The amount is kept as text, so any arithmetic or numeric ordering needs parsing first.
     */
    @TableField("amount")
    private String amount;

    @TableField("mapping_doc")
    private String mapping_doc;

    @TableField("status")
    private String status;

    @TableField("create_at")
    private LocalDateTime create_at;

}
