/*
 * Maps one row of the cl_inventory table to a MyBatis-Plus entity, with Lombok @Data supplying
 * accessors, equals and hashCode; the hand-written toString takes the place of the one Lombok
 * would otherwise generate.
 */
package org.zaldaria.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@TableName("cl_inventory")
@Data
public class InventoryEntity {
    /**
     * Left null on a new object; the database assigns the key on insert (IdType.AUTO).
     */
    @TableId(value = "inventory_id", type = IdType.AUTO)
    private Long inventory_id;

    @TableField("project_key")
    private String project_key;
    @TableField("vendor_number")
    private String vendor_number;
    @TableField("quantity")
    private double quantity = 0.0;
    @TableField("unit")
    private String unit;

    @TableField("price")
    private double price;

    @TableField("next_available_quantity")
    private double next_available_quantity = 0.0;

    @TableField("next_available_date")
    private String next_available_date;

    @TableField("status")
    private String status;

    @TableField("create_at")
    private LocalDateTime create_at;
    @TableField("update_at")
    private LocalDateTime update_at;

    // Comma-separated summary; project_key and timestamps are left out
    @Override
    public String toString() {
        // StringUtils.joinWith writes null elements as empty text, so a missing id yields a
        // leading empty field, for example ",A1,2.0,…".
        return StringUtils.joinWith(",", null == inventory_id ? "" : inventory_id, vendor_number, quantity, unit, price,
                next_available_quantity, next_available_date, status);
    }
}
