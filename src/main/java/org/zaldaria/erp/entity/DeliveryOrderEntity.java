/*
 * MyBatis-Plus entity for one row of cl_delivery_order, and Lombok's @Data generates its
 * accessors, equals, hashCode and toString. Each field maps to the column of the same name, so
 * these snake_case names also give the accessor names. Besides the number fields it holds several
 * text document columns and the delivery and audit timestamps.
 */
package org.zaldaria.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("cl_delivery_order")
public class DeliveryOrderEntity {
    /**
     * With IdType.AUTO the database assigns this key on insert, so it stays null until
     * MyBatis-Plus writes the generated value back after the insert.
     */
    @TableId(value = "delivery_id", type = IdType.AUTO)
    private Long delivery_id;

    @TableField("project_key")
    private String project_key;

    @TableField("serial_number")
    private String serial_number;

    @TableField("document_number")
    private String document_number;

    @TableField("order_number")
    private String order_number;

    @TableField("business_number")
    private String business_number;

    @TableField("action_type")
    private String action_type;

    @TableField("content")
    private String content;

    /**
     * The document columns content_doc, delivery_doc and mapping_doc are held as plain strings,
     * and any structure inside them is left to callers.
     */
    @TableField("content_doc")
    private String content_doc;

    @TableField("delivery_number")
    private String delivery_number;

    @TableField("delivery_doc")
    private String delivery_doc;

    @TableField("delivery_type")
    private String delivery_type;

    /**
     * LocalDateTime stores no zone or offset, so the value is read and written as the wall-clock
     * time the column holds.
     */
    @TableField("delivery_at")
    private LocalDateTime delivery_at;

    @TableField("mapping_doc")
    private String mapping_doc;

    @TableField("status")
    private String status;

    @TableField("file_uuid")
    private String file_uuid;

    @TableField("create_at")
    private LocalDateTime create_at;

    @TableField("update_at")
    private LocalDateTime update_at;
}
