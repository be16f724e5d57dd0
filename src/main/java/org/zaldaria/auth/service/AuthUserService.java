/*
 * Wraps a MyBatis-Plus mapper for auth user rows in the auth data source. Most calls pass straight
 * through to mapper queries keyed by openid, by name, or by openid plus type. The two update
 * methods instead catch any exception, log it and return false, so callers learn only whether the
 * call threw.
 */
package org.zaldaria.auth.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.zaldaria.auth.mapper.AuthUserMapper;
import org.zaldaria.auth.model.AuthUser;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource(value = "auth")
public class AuthUserService extends ServiceImpl<AuthUserMapper, AuthUser> {
    private final Log logger = LogFactory.getLog(getClass());

    public int isTableExist(final String tableSchema, final String tableName) {
        return baseMapper.isTableExist(tableSchema, tableName);
    }

    public AuthUser getByOpenid(final String openid) {
        return baseMapper.getByOpenid(openid);
    }

    public AuthUser getByName(final String username) {
        return baseMapper.getByName(username);
    }

    public AuthUser getUserName(final String openid, final String type) {
        return baseMapper.getUserName(openid, type);
    }

    public boolean updatePasswordByOpenid(final AuthUser user) {
        boolean flag = false;
        try {
            baseMapper.updatePasswordByOpenid(user);
            flag = true;
        } catch (Exception e) {
            logger.error("updatePasswordByOpenid is failed.", e);
        }
        return flag;
    }

    /**
     * Builds a partial AuthUser with only openid, type and username set and hands it to the
     * mapper. A true result means no exception was thrown, not that a row changed.
     */
    public boolean updateUserName(final String openid, final String type, final String username) {
        boolean flag = false;
        try {
            AuthUser user = new AuthUser();
            user.setOpenid(openid);
            user.setType(type);
            user.setUsername(username);
            baseMapper.updateUserName(user);
            flag = true;
        } catch (Exception e) {
            logger.error("updateUserName is failed.", e);
        }
        return flag;
    }

    public int removeByOpenid(final String openid) {
        return baseMapper.removeByOpenid(openid);
    }

    public int insert(final AuthUser user) {
        return baseMapper.insert(user);
    }

}
