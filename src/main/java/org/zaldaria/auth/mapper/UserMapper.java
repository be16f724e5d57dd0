/*
 * Loads user rows together with a comma-joined list of their role names. The list is built by
 * aggregating the user-role link table per user with PostgreSQL's ARRAY_AGG and ARRAY_TO_STRING.
 * Lookups by openid, by id, by page and by role all share this join.
 */
package org.zaldaria.auth.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.zaldaria.auth.model.UserEntity;
import org.zaldaria.common.mapper.BaseMapperEx;

/**
 * <p>
 * 用户表 Mapper 接口
 * </p>
 */
@Mapper
public interface UserMapper extends BaseMapperEx<UserEntity> {
    /**
     * The LEFT JOIN keeps users with no roles, whose roleStr is null. A user with roles ADMIN and
     * USER gets roleStr "ADMIN,USER", in the order the aggregate yields.
     */
    @Select("SELECT main.*, ro.roleStr FROM cl_auth_user main LEFT JOIN (SELECT ARRAY_TO_STRING(ARRAY_AGG(r.name),',') AS roleStr, u.user_id " +
            "    FROM cl_auth_user_role_relationship AS u LEFT JOIN cl_auth_role r ON u.role_id = r.id " +
            "    GROUP BY user_id) AS ro " +
            "  ON main.id = ro.user_id  WHERE main.openid=#{openId}")
    UserEntity selectByOpenId(String openId);

    @Select("SELECT main.*, ro.roleStr FROM cl_auth_user main LEFT JOIN (SELECT ARRAY_TO_STRING(ARRAY_AGG(r.name),',') as roleStr, u.user_id " +
            "    FROM cl_auth_user_role_relationship as u left join cl_auth_role r on u.role_id = r.id " +
            "    GROUP BY user_id) as ro " +
            "  ON main.id = ro.user_id  WHERE main.id=#{id}")
    UserEntity selectById(Integer id);

    /**
     * Overrides the generic paged select so pages also carry roleStr. ${ew.customSqlSegment} is
     * text-substituted from the MyBatis-Plus wrapper and supplies its WHERE and ORDER BY, so its
     * column names resolve against this join.
     */
    @Override
    @Select("SELECT main.*, ro.roleStr FROM cl_auth_user main LEFT JOIN (SELECT ARRAY_TO_STRING(ARRAY_AGG(r.name),',') as roleStr, u.user_id " +
            "    FROM cl_auth_user_role_relationship as u left join cl_auth_role r on u.role_id = r.id " +
            "    GROUP BY user_id) as ro " +
            "  ON main.id = ro.user_id ${ew.customSqlSegment}")
    IPage<UserEntity> selectPageEx(IPage<UserEntity> page, @Param("ew") Wrapper<UserEntity> ew);

    /**
     * The role filter sits inside the subquery and the join is INNER, so only users holding that
     * role are returned, and their roleStr holds just that name. A user with ADMIN and USER
     * queried for ADMIN gets roleStr "ADMIN".
     */
    @Select("SELECT main.*, ro.roleStr FROM cl_auth_user main INNER JOIN (SELECT ARRAY_TO_STRING(ARRAY_AGG(r.name),',') as roleStr, u.user_id " +
            "    FROM cl_auth_user_role_relationship as u left join cl_auth_role r on u.role_id = r.id WHERE r.name = #{role} " +
            "    GROUP BY user_id) as ro " +
            "  ON main.id = ro.user_id ")
    List<UserEntity> selectByRole(String role);
}
