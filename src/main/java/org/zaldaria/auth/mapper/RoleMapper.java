/*
 * Role queries on cl_auth_role and on its link table to users.
 */
package org.zaldaria.auth.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.zaldaria.auth.model.Role;

@Mapper
public interface RoleMapper extends BaseMapper<Role> {
    /**
     * Returns one role per link row of the user; a user with no links gets an empty list.
     */
    @Select("select * from cl_auth_role r left join cl_auth_user_role_relationship ur on r.id = ur.role_id where ur.user_id = #{userId}")
    List<Role> selectByUserId(int userId);

    /**
     * Returns null when no role has that name.
     */
    @Select("select * from cl_auth_role WHERE name = #{role}")
    Role getByName(String role);

    @Update("DELETE FROM cl_auth_user_role_relationship where user_id = #{userId} AND role_id = (SELECT id FROM cl_auth_role WHERE name = #{role})")
    void deleteRole(int userId, String role);

    @Insert("INSERT INTO cl_auth_user_role_relationship (user_id, role_id) VALUES (#{userId}, (SELECT id FROM cl_auth_role WHERE name = #{role}))")
    void addRole(int userId, String role);
}
