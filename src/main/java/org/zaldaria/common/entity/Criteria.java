/*
 * One filter condition of a list request: a column, its type (string, number, date, bool), an
 * operator and a value, joined to the others by "and" or "or". A condition with no column holds a
 * group of nested criteria instead; nestedQuery is a sub-select used with the "in" operator.
 */
package org.zaldaria.common.entity;

import java.util.List;

import lombok.Data;

@Data
public class Criteria {
    private String column;
    private String type;
    private String operator;
    private String value;
    private String condition;
    private String nestedQuery;
    private List<Criteria> criterias;
}
