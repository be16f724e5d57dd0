/*
 * Reads and writes single cl_settings entries by setting_key, alongside the generic MyBatis-Plus
 * CRUD for SystemEntity.
 */
package org.zaldaria.erp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.zaldaria.auth.model.SystemEntity;

@Mapper
public interface SystemSettingMapper extends BaseMapper<SystemEntity> {

    /**
     * Returns null when the key is absent; MyBatis throws if more than one row matches.
     */
    @Select("SELECT * FROM cl_settings WHERE setting_key = #{key}")
    SystemEntity selectByKey(String key);

    /**
     * Returns the affected row count. A result of 0 means the key does not exist, because nothing
     * is inserted.
     */
    @Update("UPDATE cl_settings SET setting_value = #{value}, updated_at = CURRENT_TIMESTAMP WHERE setting_key = #{key}")
    int updateValue(String key, String value);
}
