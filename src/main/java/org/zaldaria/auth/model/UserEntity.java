/*
 * Maps one row of cl_auth_user: the application user behind an account (same openid), with its
 * e-mail, nickname, the login types it accepts (";"-separated) and its active flag ("1" active).
 * roleStr and roles are filled by the role queries, not stored in the table.
 */
package org.zaldaria.auth.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.List;

import lombok.Data;

@Data
@TableName("cl_auth_user")
public class UserEntity {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    private String openid;
    private String email;
    private String nickname;
    private String type;
    private String active;
    @TableField(exist = false)
    private String roleStr;
    @TableField(exist = false)
    private List<Role> roles;
}
