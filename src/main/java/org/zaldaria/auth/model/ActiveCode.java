/*
 * Maps one row of cl_active_code: an activation code of a given type sent to a user, valid until
 * expiredAt while enable is 1.
 */
package org.zaldaria.auth.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.sql.Timestamp;

import lombok.Data;

@Data
@TableName("cl_active_code")
public class ActiveCode {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    @TableField("user_id")
    private Integer userId;
    private String type;
    private String code;
    @TableField("expired_at")
    private Timestamp expiredAt;
    private Integer enable;
}
