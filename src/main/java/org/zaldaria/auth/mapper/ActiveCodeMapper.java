/*
 * Adds code lookup and bulk disabling to the generic MyBatis-Plus CRUD for cl_active_code.
 */
package org.zaldaria.auth.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.zaldaria.auth.model.ActiveCode;

/**
 * <p>
 * 邀请码、激活码 Mapper 接口
 * </p>
 */
@Mapper
public interface ActiveCodeMapper extends BaseMapper<ActiveCode> {
    /**
     * Only codes with enable = 1 are found, so a disabled or unknown code reads as null.
     */
    @Select("select * from cl_active_code main where main.code = #{code} AND enable = 1")
    ActiveCode getCode(String code);
    /**
     * Disables every code of the given type that belongs to the user, not one particular code.
     */
    @Update("UPDATE cl_active_code SET enable = 0 where user_id = #{userId} AND type= #{type}")
    void disableCode(int userId, String type);
}
