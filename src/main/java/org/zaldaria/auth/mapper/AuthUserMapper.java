/*
 * MyBatis queries against cl_auth_account, where accounts are addressed by openid, plus a check
 * that a table exists.
 */
package org.zaldaria.auth.mapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.zaldaria.auth.model.AuthUser;
import org.zaldaria.common.mapper.BaseMapperEx;

/**
 * <p>
 * 认证用户表 Mapper 接口
 * </p>
 */
@Mapper
public interface AuthUserMapper extends BaseMapperEx<AuthUser> {

    /**
     * Returns 1 when the named table exists in the schema and 0 otherwise, since
     * information_schema holds one row per table.
     */
    @Select("SELECT COUNT(1) FROM information_schema.tables WHERE table_schema = #{tableSchema} AND table_name = #{tableName}")
    public int isTableExist(@Param("tableSchema") String tableSchema, @Param("tableName") String tableName);

    @Select("SELECT * FROM cl_auth_account WHERE openid=#{openid}")
    public AuthUser getByOpenid(String openid);

    /**
     * The name is compared lower-cased on both sides, so "Bob" matches a stored "bob".
     */
    @Select("SELECT * FROM cl_auth_account WHERE LOWER(username)=LOWER(#{username})")
    AuthUser getByName(String username);


    @Update("DELETE FROM cl_auth_account WHERE openid=#{openid}")
    int removeByOpenid(String openid);

    /**
     * Only password is written, and 0 means no account matched.
     */
    @Update("UPDATE cl_auth_account SET password=#{user.password} WHERE openid=#{user.openid}")
    int updatePasswordByOpenid(@Param("user") AuthUser user);

    /**
     * Returns the whole account row that matches both openid and type, or null.
     */
    @Select("SELECT * FROM cl_auth_account WHERE openid=#{openid} AND type=#{type}")
    AuthUser getUserName(String openid, String type);

    @Update("UPDATE cl_auth_account SET username=#{user.username} WHERE openid=#{user.openid} AND type=#{user.type}")
    int updateUserName(@Param("user") AuthUser user);
}
