/*
 * Counts document orders and delivery orders per project. Two queries give yearly totals over all
 * rows, and two give monthly counts per order type over the past year. Each result row is a map
 * under the aliases key/date/count or key/name/type/value.
 */
package org.zaldaria.erp.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface StatisticMapper {

    /**
     * Groups every document order by project and creation year. For example, three orders created
     * in 2023 for one project yield one row with date '2023' and count 3.
     */
    @Select({
        "select t.project_key as key, to_char(t.create_at, 'YYYY') as date, count(1) as count from cl_document_order t ",
        "group by t.project_key, to_char(t.create_at, 'YYYY') "
    })
    List<Map<String, String>> getStatisticOrderQuantity();

    /**
     * The window is measured back from now(), so it slides with each call. The earliest 'YYYY-MM'
     * bucket can hold only part of that month.
     */
    @Select({
        "select t.project_key as key, to_char(t.create_at, 'YYYY-MM') as name, ",
        "t.document_type as type, count(1) as value from cl_document_order t ", 
        "where t.create_at > (now() - interval '1 year') ",
        "group by t.project_key, t.document_type, to_char(t.create_at, 'YYYY-MM') "
    })
    List<Map<String, String>> getStatisticOrder();

    /**
     * Same yearly totals as the document-order query, but over cl_delivery_order.
     */
    @Select({
        "select t.project_key as key, to_char(t.create_at, 'YYYY') as date, count(1) as count from cl_delivery_order t ",
        "group by t.project_key, to_char(t.create_at, 'YYYY') "
    })
    List<Map<String, String>> getStatisticDeliveryQuantity();

    /**
     * Same past-year monthly breakdown, grouped by delivery_type instead of document_type.
     */
    @Select({
        "select t.project_key as key, to_char(t.create_at, 'YYYY-MM') as name, ",
        "t.delivery_type as type, count(1) as value from cl_delivery_order t ",
        "where t.create_at > (now() - interval '1 year') ",
        "group by t.project_key, t.delivery_type, to_char(t.create_at, 'YYYY-MM') "
    })
    List<Map<String, String>> getStatisticDelivery();
    
}
