/*
 * Maps one row of cl_auth_user_role_relationship: a role held by a user.
 */
package org.zaldaria.auth.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Links a user to a role by their ids, so a user with several roles has one row for each.
 */
@Data
@TableName("cl_auth_user_role_relationship")
public class UserRoleRelationShip {
    /**
     * Generated by the database on insert (AUTO), unlike Role ids, which are supplied by the
     * caller (INPUT).
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    @TableField("user_id")
    private Integer userId;
    @TableField("role_id")
    private Integer roleId;
}
