/*
 * Maps one row of the cl_locations table to a MyBatis-Plus entity holding a name, party and agency
 * identifiers, and an address kept both as whole strings and as city, street, state or province,
 * postal and country parts; Lombok @Data generates its accessors, equals, hashCode and toString.
 */
package org.zaldaria.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@TableName("cl_locations")
public class LocationEntity {
    /**
     * Left null when building a new location; the database assigns it on insert.
     */
    @TableId(value = "location_id", type = IdType.AUTO)
    private Long location_id;
    @TableField("name")
    private String name;
    @TableField("party_id")
    private String party_id;
    @TableField("agency_code")
    private String agency_code;

    @TableField("address")
    private String address;
    @TableField("address_info")
    private String address_info;
    @TableField("party_name")
    private String party_name;

    @TableField("city_name")
    private String city_name;
    @TableField("street")
    private String street;
    @TableField("state_province_code")
    private String state_province_code;
    @TableField("postal_code")
    private String postal_code;

    @TableField("country_code")
    private String country_code;
    @TableField("create_at")
    private LocalDateTime create_at;
    @TableField("update_at")
    private LocalDateTime update_at;

}
