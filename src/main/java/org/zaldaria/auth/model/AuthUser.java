/*
 * Maps one row of cl_auth_account: the login account of a user, found by openid or username, with
 * its BCrypt password, login type and enable flag (0 disabled).
 */
package org.zaldaria.auth.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("cl_auth_account")
public class AuthUser {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    private String openid;
    private String username;
    private String password;
    private String type;
    private Integer enable;
}
