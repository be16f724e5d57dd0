/*
 * Loads the permission rows of a role given by name, through a join with the role table.
 */
package org.zaldaria.auth.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.zaldaria.auth.model.Permission;
import org.zaldaria.common.mapper.BaseMapperEx;

/**
 * <p>
 * 权限功能表 Mapper 接口
 * </p>
 */
@Mapper
public interface PermissionMapper extends BaseMapperEx<Permission> {
    /**
     * The name filter applies to the joined role, so a role with no permissions, or an unknown
     * name, yields no rows.
     */
    @Select("SELECT * FROM cl_auth_permission main left join cl_auth_role r ON main.role_id = r.id WHERE name=#{role}")
    List<Permission> selectByRole(String role);
}
