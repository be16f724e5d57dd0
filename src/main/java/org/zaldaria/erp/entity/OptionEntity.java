/*
 * Maps one row of the cl_option table: a named option list identified by its code, with a
 * description and language; its entries are OptionDetailEntity rows whose op_code is this code.
 */
package org.zaldaria.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("cl_option")
public class OptionEntity {
    @TableId(value = "option_id", type = IdType.AUTO)
    private Long option_id;
    @TableField("code")
    private String code;
    @TableField("name")
    private String name;
    @TableField("description")
    private String description;
    @TableField("lang")
    private String lang;
    @TableField("create_at")
    private LocalDateTime create_at;
    @TableField("update_at")
    private LocalDateTime update_at;
}
