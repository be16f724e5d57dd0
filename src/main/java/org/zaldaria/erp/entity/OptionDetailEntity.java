/*
 * Maps one row of the cl_option_detail table: one entry of the option list named by op_code, with
 * its name, value, description, language, a zero-padded sort key and an active flag ("1" shown).
 */
package org.zaldaria.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("cl_option_detail")
public class OptionDetailEntity {
    @TableId(value = "detail_id", type = IdType.AUTO)
    private Long detail_id;
    @TableField("op_code")
    private String op_code;
    @TableField("name")
    private String name;
    @TableField("value")
    private String value;
    @TableField("description")
    private String description;
    @TableField("lang")
    private String lang;
    @TableField("sort_by")
    private String sort_by;
    @TableField("active")
    private String active;
    @TableField("create_at")
    private LocalDateTime create_at;
    @TableField("update_at")
    private LocalDateTime update_at;
}
