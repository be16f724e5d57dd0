/*
 * Runs SQL that callers build at runtime for reports and bulk data changes. Every statement is
 * spliced in with ${}, so the text is pasted into the query as given, while the wrapper adds its
 * generated WHERE segment. The four batch methods share one template: the given statement is
 * repeated once for each element of dataList, joined with semicolons, and each copy can refer to
 * its element as item. MyBatis renders a null ${} value as empty text, which lets callers leave
 * out optional clauses.
 */
package org.zaldaria.erp.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.zaldaria.common.mapper.BaseMapperEx;

public interface ReportMapper extends BaseMapperEx<Map> {

    /**
     * The page's count and limit are applied around the combined text of sql and the wrapper
     * segment, so sql should be a bare SELECT that has no WHERE of its own.
     */
    @Select("${sql} ${ew.customSqlSegment}")
    IPage<Map> selectPageEx(IPage<Map> page, @Param(Constants.WRAPPER) Wrapper<Map> queryWrapper, @Param("sql") String sql);

    /**
     * 批量更新方法：使用动态SQL
     * @param updateSql 动态SQL
     * @param dataList 数据列表
     * @return 更新记录数
     */
    @Update("<script>" +
            "<foreach collection='dataList' item='item' separator=';'>" +
            "${updateSql}" +
            "</foreach>" +
            "</script>")
    int batchUpdateBySql(@Param("updateSql") String updateSql, @Param("dataList") List<Map<String, Object>> dataList);

    /**
     * 批量插入方法：使用动态SQL
     * @param insertSql 动态SQL
     * @param dataList 数据列表
     * @return 插入记录数
     */
    @Update("<script>" +
            "<foreach collection='dataList' item='item' separator=';'>" +
            "${insertSql}" +
            "</foreach>" +
            "</script>")
    int batchInsertBySql(@Param("insertSql") String insertSql, @Param("dataList") List<Map<String, Object>> dataList);

    /**
     * 批量插入或更新方法：使用动态SQL
     * @param upsertSql 动态SQL
     * @param dataList 数据列表
     * @return 插入或更新记录数
     */
    @Update("<script>" +
            "<foreach collection='dataList' item='item' separator=';'>" +
            "${upsertSql}" +
            "</foreach>" +
            "</script>")
    int batchUpsertBySql(@Param("upsertSql") String upsertSql, @Param("dataList") List<Map<String, Object>> dataList);

    /**
     * The wrapper segment adds the WHERE and any ordering before the fixed LIMIT. limit must
     * therefore be non-null, or the statement ends in an empty LIMIT.
     */
    @Select("SELECT * FROM ${tableName} ${ew.customSqlSegment} LIMIT #{limit}")
    List<Map<String, Object>> selectByQueryWrapper(@Param("columns") String columns, @Param("tableName") String tableName, @Param(Constants.WRAPPER) Wrapper<Map> queryWrapper, @Param("limit") Integer limit);

    /**
     * whereClause is pasted in without the word WHERE, so it must hold one or more complete
     * conditions.
     */
    @Select("SELECT * FROM ${tableName} WHERE ${whereClause}")
    List<Map<String, Object>> selectByConditions(@Param("columns") String columns, @Param("tableName") String tableName, @Param("whereClause") String whereClause, @Param("params") Map<String, Object> params);

    /**
     * 批量删除方法：使用动态SQL
     * @param deleteSql 动态SQL
     * @param dataList 数据列表
     * @return 删除记录数
     */
    @Update("<script>" +
            "<foreach collection='dataList' item='item' separator=';'>" +
            "${deleteSql}" +
            "</foreach>" +
            "</script>")
    int batchDeleteBySql(@Param("deleteSql") String deleteSql, @Param("dataList") List<Map<String, Object>> dataList);


    /**
     * 使用自定义SQL查询
     * @param selectSql 自定义SQL语句
     * @param params 参数映射
     * @return 查询结果列表
     */
    @Select("${selectSql}")
    List<Map<String, Object>> selectByCustom(@Param("selectSql") String selectSql, @Param("params") Map<String, Object> params);

    /**
     * The parts are joined in this order: select text, then the wrapper's WHERE segment, then
     * grouping, ordering and limit. If the wrapper carries its own ORDER BY, it comes before
     * groupBySql in the final text, so grouping and ordering should be passed in the separate
     * arguments instead.
     */
    @Select("${selectSql} ${ew.customSqlSegment} ${groupBySql} ${orderBySql} ${limitSql}")
    List<Map<String, Object>> selectByCustomQueryWrapper(@Param("selectSql") String selectSql, @Param(Constants.WRAPPER) Wrapper<Map> queryWrapper, @Param("groupBySql") String groupBySql, @Param("orderBySql") String orderBySql, @Param("limitSql") String limitSql);

    /**
     * 调用函数/存储过程
     * @param selectSql 函数或存储过程调用语句
     * @param params 参数映射
     * @return 函数/存储过程的返回结果
     */
    @Select("${selectSql}")
    Map<String, Object> selectFunction(@Param("selectSql") String selectSql, @Param("params") Map<String, Object> params);

}
