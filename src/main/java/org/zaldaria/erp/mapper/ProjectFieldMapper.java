/*
 * Stores field settings per project in cl_project_field, keyed by the combination of project_key,
 * module_kind, category and schema. Lookups, updates and single deletes match all four parts,
 * while deleteByModuleKindKey clears a whole module at once. Rows are passed in and returned as
 * column maps.
 */
package org.zaldaria.erp.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.zaldaria.common.mapper.BaseMapperEx;

@Mapper
public interface ProjectFieldMapper extends BaseMapperEx<Map<String, Object>> {

    @Select(" SELECT p.project_key, p.module_kind, p.category, p.schema, p.description, p.config FROM cl_project_field p " +
            "WHERE p.project_key=#{project_key}")
    List<Map<String, Object>> findProjectFieldList(String project_key);

    /**
     * Matches all four key parts, so it returns at most the one setting for that field, or null
     * when none exists.
     */
    @Select(" SELECT p.project_key, p.module_kind, p.category, p.schema, p.description, p.config FROM cl_project_field p " +
            "WHERE project_key=#{project_key} AND module_kind=#{module_kind} AND category=#{category} AND schema=#{schema} limit 1")
    Map<String, Object> getProjectFieldInfo(String project_key, String module_kind, String category, String schema);

    /**
     * The VALUES list has no column names, so the values are bound by position. The table's
     * columns must be in the order project_key, module_kind, category, schema, description,
     * config.
     */
    @Insert("INSERT into cl_project_field values(#{project_key}, #{module_kind}, #{category}, #{schema}, #{description}, #{config})")
    @Override
    int insert(Map<String, Object> map);

    /**
     * A description or config key missing from the map sets that column to null. The return value
     * is the number of rows changed.
     */
    @Update("UPDATE cl_project_field SET description = #{description}, config = #{config} WHERE project_key=#{project_key} AND module_kind=#{module_kind} AND category=#{category} AND schema=#{schema}")
    int updateByKey(Map<String, Object> map);

    /**
     * Only config changes, and description keeps its stored value.
     */
    @Update("UPDATE cl_project_field SET config = #{config} WHERE project_key=#{project_key} AND module_kind=#{module_kind} AND category=#{category} AND schema=#{schema}")
    int updateConfigByKey(Map<String, Object> map);

    /**
     * Removes every category and schema under the module for that project, and returns the number
     * of deleted rows.
     */
    @Delete("DELETE FROM cl_project_field WHERE project_key=#{project_key} AND module_kind=#{module_kind}")
    int deleteByModuleKindKey(String project_key, String module_kind);

    /**
     * Removes the single field that all four key parts identify.
     */
    @Delete("DELETE FROM cl_project_field WHERE project_key=#{project_key} AND module_kind=#{module_kind} AND category=#{category} AND schema=#{schema}")
    int deleteBySchemaKey(String project_key, String module_kind, String category, String schema);

}
