/*
 * Manages per-project settings stored in cl_project_conf, with rows handled as column maps instead
 * of entities. project_key is the key for every lookup, update and delete. The page query also
 * discovers projects that exist only in the delivery or document order tables, so the list covers
 * projects that have no settings row. insert writes only the descriptive columns, and config is
 * written on its own through updateConfigByKey.
 */
package org.zaldaria.erp.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.zaldaria.common.mapper.BaseMapperEx;

@Mapper
public interface ProjectConfMapper extends BaseMapperEx<Map<String, Object>> {

    /**
     * Builds the set of keys from three tables, then LEFT JOINs the settings. For example, a key
     * "P1" found only in cl_delivery_order appears once, with null names, description, config and
     * sort_by. The wrapper segment is appended after the join, so its conditions can refer to
     * t.project_key and the p columns.
     */
    @Override
    @Select(" SELECT DISTINCT t.project_key, p.project_name_zh, p.project_name_en, p.description, p.config, p.sort_by FROM ( " +
            " SELECT DISTINCT project_key FROM cl_delivery_order WHERE project_key IS NOT NULL AND project_key != '' UNION " +
            " SELECT DISTINCT project_key FROM cl_document_order WHERE project_key IS NOT NULL AND project_key != '' UNION " +
            " SELECT DISTINCT project_key FROM cl_project_conf WHERE project_key IS NOT NULL AND project_key != '') AS t " +
            " LEFT JOIN cl_project_conf p ON t.project_key = p.project_key " +
            " ${ew.customSqlSegment}")
    IPage<Map<String, Object>> selectPageEx(IPage<Map<String, Object>> page, @Param(Constants.WRAPPER) Wrapper<Map<String, Object>> queryWrapper);

    /**
     * Unlike selectPageEx, this list reads only cl_project_conf, so projects without a settings
     * row are left out.
     */
    @Select(" SELECT DISTINCT p.project_key, p.project_name_zh, p.project_name_en, p.description, p.config, p.sort_by FROM cl_project_conf p " +
            " WHERE p.project_key IS NOT NULL AND p.project_key != '' ORDER BY p.sort_by, p.project_key ")
    List<Map<String, Object>> getProjectList();

    /**
     * The single argument binds to #{key} whatever its name. The result is null when no row
     * matches.
     */
    @Select("SELECT t.* FROM cl_project_conf t WHERE t.project_key=#{key} limit 1")
    Map<String, Object> selectByKey(String key);

    /**
     * The map must hold project_key, project_name_zh, project_name_en, description and sort_by.
     * config is not inserted and keeps the column's default.
     */
    @Insert("INSERT into cl_project_conf (project_key, project_name_zh, project_name_en, description, sort_by) VALUES (#{project_key}, #{project_name_zh}, #{project_name_en}, #{description}, #{sort_by})")
    @Override
    int insert(Map<String, Object> map);

    /**
     * Rewrites all four descriptive columns together, so a key missing from the map sets that
     * column to null. config is left untouched.
     */
    @Update("UPDATE cl_project_conf SET project_name_zh = #{project_name_zh}, project_name_en = #{project_name_en}, description = #{description}, sort_by = #{sort_by} WHERE project_key=#{project_key}")
    int updateByKey(Map<String, Object> map);

    /**
     * Returns the number of rows changed, 0 when the key has no settings row.
     */
    @Update("UPDATE cl_project_conf SET config = #{config} WHERE project_key=#{project_key}")
    int updateConfigByKey(Map<String, Object> map);

    @Delete("DELETE FROM cl_project_conf WHERE project_key=#{key}")
    int deleteByKey(String key);

}
