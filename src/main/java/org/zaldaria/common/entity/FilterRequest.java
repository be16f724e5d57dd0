/*
 * The body of a paged list request: the project it belongs to, filter criteria, sort orders and
 * the page to return (page 1 of 10 rows when none is given).
 */
package org.zaldaria.common.entity;

import java.util.List;

import lombok.Data;

@Data
public class FilterRequest {
    private String project_key;
    private List<Criteria> criterias;
    private List<Order> orders;
    private Pagination pagination;

    @Data
    public static class Pagination {
        private Integer current = 1;
        private Integer pageSize = 10;
    }
}
