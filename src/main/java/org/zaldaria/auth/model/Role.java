/*
 * Maps one row of cl_auth_role: a role name (ADMIN, USER...) and the name shown for it.
 */
package org.zaldaria.auth.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("cl_auth_role")
public class Role {
    @TableId(value = "id", type = IdType.INPUT)
    private Integer id;
    private String name;
    @TableField("display_name")
    private String displayName;
}
