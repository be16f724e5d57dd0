/*
 * Stores named settings payloads per user in cl_user_setting. It lists them by user and writes
 * them as upserts.
 */
package org.zaldaria.erp.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.zaldaria.common.mapper.BaseMapperEx;

@Mapper
public interface UserSettingMapper extends BaseMapperEx<Map<String, Object>> {

    /**
     * Returns every setting of the user in no guaranteed order, or an empty list.
     */
    @Select("SELECT setting_id, user_id, name, payload FROM cl_user_setting WHERE user_id = #{user_id}")
    List<Map<String, Object>> getUserSettingList(Integer user_id);

    /**
     * The conflict target needs a unique constraint on (user_id, name). Saving the same name twice
     * keeps one row and replaces only its payload.
     */
    @Insert({
        "INSERT into cl_user_setting (user_id, name, payload) values(#{user_id}, #{name}, #{payload}) ",
        "ON CONFLICT (user_id, name) DO UPDATE SET payload = EXCLUDED.payload ",
    })
    int insertUserSetting(Map<String, Object> model);
}
