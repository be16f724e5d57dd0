/*
 * Stores and looks up activation codes in the auth data source through a MyBatis-Plus mapper.
 * addCode writes a new row for a user and type with enable set to 1, active fetches a row by its
 * code string, and disable hands a user id and type to the mapper's disableCode. The type names,
 * length and expiry constants are published for callers.
 */
package org.zaldaria.auth.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.sql.Timestamp;

import org.zaldaria.auth.mapper.ActiveCodeMapper;
import org.zaldaria.auth.model.ActiveCode;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.springframework.stereotype.Service;

@Service
@DynamicDataSource("auth")
public class ActiveCodeService extends ServiceImpl<ActiveCodeMapper, ActiveCode> {

    public static final String TYPE_ACCOUNT = "account";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_TELEPHONE = "telephone";
    public static final String TYPE_LDAP = "ldap";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, made long by the L on the last
     * factor.
     */
    public static final long EXPIRED_DURING = 24 * 60 * 60 * 1000L;
    public static final int ACTIVE_CODE_LENGTH = 40;
    public static final int ACTIVE_EMAIL_CODE_LENGTH = 8;

    public ActiveCode active(final String code) {
        return baseMapper.getCode(code);
    }

    public void disable(final int userId, final String type) {
        baseMapper.disableCode(userId, type);
    }

    public void addCode(final int userId, final String type, final String code, final Timestamp expiredAt) {
        ActiveCode activeCode = new ActiveCode();
        activeCode.setUserId(userId);
        activeCode.setType(type);
        activeCode.setCode(code);
        activeCode.setExpiredAt(expiredAt);
        activeCode.setEnable(1);
        baseMapper.insert(activeCode);
    }

}
