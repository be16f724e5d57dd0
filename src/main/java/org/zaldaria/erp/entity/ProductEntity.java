/*
 * Maps one row of the cl_product table: a product of a project, found by its vendor number,
 * customer item number, SKU or UPC, with its name, price, unit, size, weight, color, description,
 * shipment totals and a free payload; Lombok @Data generates its accessors.
 */
package org.zaldaria.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("cl_product")
public class ProductEntity {
    /**
     * Left null on a new product; the database assigns it on insert.
     */
    @TableId(value = "product_id", type = IdType.AUTO)
    private Long product_id;
    @TableField("project_key")
    private String project_key;
    @TableField("vendor_number")
    private String vendor_number;
    @TableField("customer_item_number")
    private String customer_item_number;
    @TableField("name")
    private String name;
    @TableField("price")
    private Double price;
    @TableField("size")
    private String size;
    @TableField("unit")
    private String unit;
    @TableField("weight")
    private String weight;
    @TableField("unit_weight_basis")
    private String unit_weight_basis;
    @TableField("color")
    private String color;
    @TableField("description")
    private String description;
    @TableField("sku_number")
    private String sku_number;
    @TableField("upc_number")
    private String upc_number;
    @TableField("shipment_cumulative_quantity")
    private String shipment_cumulative_quantity;
    @TableField("shipment_cumulative_start_date")
    private String shipment_cumulative_start_date;
    @TableField("shipment_cumulative_end_date")
    private String shipment_cumulative_end_date;
    @TableField("payload")
    private String payload;
    @TableField("create_at")
    private LocalDateTime create_at;
    @TableField("update_at")
    private LocalDateTime update_at;
}
