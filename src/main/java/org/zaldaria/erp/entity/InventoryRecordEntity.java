/*
 * Maps one row of the cl_inventory_record table, pairing a vendor_number with a quantity and a
 * change amount, plus record content, type and creating user; Lombok @Data generates accessors and
 * toString.
 */
package org.zaldaria.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@TableName("cl_inventory_record")
@Data
public class InventoryRecordEntity {
    @TableId(value = "record_id", type = IdType.AUTO)
    private Long record_id;
    @TableField("vendor_number")
    private String vendor_number;
    @TableField("quantity")
    private double quantity = 0.0;
    /**
     * Primitive, so it defaults to zero and never holds null.
     */
    @TableField("change")
    private double change = 0.0;
    @TableField("record_content")
    private String record_content;
    @TableField("record_type")
    private String record_type;
    @TableField("create_user")
    private String create_user;
    @TableField("create_at")
    private LocalDateTime create_at;

}
