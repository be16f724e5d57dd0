/*
 * Reads and edits user-role links by user id and role name, resolving each name to its id through
 * a subquery on cl_auth_role.
 */
package org.zaldaria.auth.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.zaldaria.auth.model.UserRoleRelationShip;

@Mapper
public interface UserRoleRelationShipMapper extends BaseMapper<UserRoleRelationShip> {

    /**
     * If no role has that name the subquery yields NULL, which matches no row, so the result is
     * null.
     */
    @Select("SELECT * FROM cl_auth_user_role_relationship WHERE user_id=#{userId} AND role_id=(SELECT id FROM cl_auth_role WHERE name=#{role})")
    UserRoleRelationShip selectByUserAndRole(Integer userId, String role);

    @Update("INSERT INTO cl_auth_user_role_relationship (user_id, role_id) VALUES (#{userId}, (SELECT id FROM cl_auth_role WHERE name=#{role}))")
    void addRelationShip(int userId, String role);

    /**
     * An unknown role name resolves to NULL and deletes nothing.
     */
    @Update("DELETE FROM cl_auth_user_role_relationship WHERE user_id = #{userId} AND role_id = (SELECT id FROM cl_auth_role WHERE name=#{role})")
    void removeRelationShip(int userId, String role);

    /**
     * Deletes every link of the user, leaving them with no roles.
     */
    @Update("DELETE FROM cl_auth_user_role_relationship WHERE user_id = #{userId}")
    void removeAll(int userId);
}
