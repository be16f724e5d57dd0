/*
 * Maps one row of cl_settings: a system setting (key, value, description), such as db_version or
 * the LDAP settings.
 */
package org.zaldaria.auth.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("cl_settings")
public class SystemEntity {
    @TableId(value = "setting_key", type = IdType.INPUT)
    private String setting_key;
    private String setting_value;
    private String description;
    private LocalDateTime updated_at;
}
