/*
 * One sort of a list request: a column and "asc" or "desc".
 */
package org.zaldaria.common.entity;

import lombok.Data;

@Data
public class Order {
    private String column;
    private String order;
}
