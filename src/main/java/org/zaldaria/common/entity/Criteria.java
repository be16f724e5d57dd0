/*
 * One filter condition of a list request: a column, its type (string, number, date, bool), an
 * operator and a value, joined to the others by "and" or "or". A condition with no column holds a
 * group of nested criteria instead; nestedQuery is a sub-select used with the "in" operator, which
 * only the server's own code sets: a request body cannot.
 */
package org.zaldaria.common.entity;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class Criteria {
    private String column;
    private String type;
    private String operator;
    private String value;
    private String condition;
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String nestedQuery;
    private List<Criteria> criterias;
}
