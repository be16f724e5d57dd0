/*
 * Maps one row of cl_auth_permission: one TYPE_PERMISSION key granted to a role.
 */
package org.zaldaria.auth.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("cl_auth_permission")
public class Permission {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    @TableField("role_id")
    private Integer roleId;
    private String permission;
}
