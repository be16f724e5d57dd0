/*
 * Base for controllers that builds response envelopes, reads servlet parameters and headers, and
 * turns a FilterRequest into a MyBatis-Plus QueryWrapper and Page. buildQueryWrapper is the entry
 * point: root-level criteria that carry a column go to buildMainQueryWrapper, column-less criteria
 * with children become nested groups, and each leaf ends in addCriteria, which maps type and
 * operator onto wrapper calls. Every column name used in a condition or sort passes
 * checkColumnName first, because it is written into SQL text. The parameter and header helpers
 * read an injected request field, so they need a Spring-managed subclass.
 */
package org.zaldaria.common.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zaldaria.common.entity.Criteria;
import org.zaldaria.common.entity.FilterRequest;
import org.zaldaria.common.entity.Order;
import org.zaldaria.common.utils.Utilities;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class ControllerBase {

    /**
     * Built from getClass(), so log lines carry the concrete subclass name rather than
     * ControllerBase.
     */
    protected final Logger logger = LogManager.getLogger(getClass());

    /**
     * Values of Criteria.getType(); addCriteria compares them case-sensitively with equals.
     */
    public final static String TYPE_STRING = "string";
    public final static String TYPE_NUMBER = "number";
    public final static String TYPE_DATE = "date";
    public final static String TYPE_BOOL = "bool";

    /**
     * Operator strings matched exactly by the switch statements in addCriteria; which of them a
     * column accepts depends on its type.
     */
    public final static String CRITERIA_EQ = "=";
    public final static String CRITERIA_NOT_EQ = "<>";
    public final static String CRITERIA_IN = "in";
    public final static String CRITERIA_NOT_IN = "not in";
    public final static String CRITERIA_START_WITH = "start with";
    public final static String CRITERIA_END_WITH = "end with";
    public final static String CRITERIA_EMPTY = "is null";
    public final static String CRITERIA_NOT_EMPTY = "is not null";
    public final static String CRITERIA_EQUAL_GREATER = ">=";
    public final static String CRITERIA_EQUAL_SMALLER = "<=";
    public final static String CRITERIA_GREATER = ">";
    public final static String CRITERIA_SMALLER = "<";
    public final static String CRITERIA_EQUAL_DATE = "samedate";
    public final static String CRITERIA_BETWEEN = "between";
    public final static String CRITERIA_NOT_BETWEEN = "notbetween";

    /**
     * A criterion's condition is compared with CONDITION_OR ignoring case; any other value,
     * including null, counts as AND.
     */
    public final static String CONDITION_OR = "or";
    public final static String CONDITION_AND = "and";

    /**
     * Sort directions, compared ignoring case; any other value makes buildQueryWrapper throw.
     */
    public final static String ORDER_DESC = "desc";
    public final static String ORDER_ASC = "asc";

    public final static String COLUMN_CREATED_AT = "created_at";

    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // a column name, optionally behind one table alias, such as vendor_number or t.projectKey
    private static final Pattern COLUMN_NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*(\\.[\\p{L}_][\\p{L}\\p{N}_]*)?");

    /**
     * Servlet request read by getStringParam and getHeaderValue; inside buildQueryWrapper the
     * FilterRequest parameter of the same name hides it.
     */
    @Autowired
    private HttpServletRequest request;

    /**
     * Success envelope with code 0, success true and the given payload; message is left unset.
     */
    public ResponseResult buildSuccessResult(Object retValue) {
        ResponseResult responseResult = new ResponseResult();
        responseResult.data = retValue;
        responseResult.code = 0;
        responseResult.success = true;
        return responseResult;
    }

    /**
     * Failure envelope carrying the caller's code and message and no data.
     */
    public ResponseResult buildFailedResult(int code, String message) {
        ResponseResult responseResult = new ResponseResult();
        responseResult.data = null;
        responseResult.code = code;
        responseResult.success = false;
        responseResult.message = message;
        return responseResult;
    }

    /**
     * A missing or empty parameter becomes an empty string, so callers need no null check.
     */
    protected String getStringParam(String name) {
        return StringUtils.defaultIfEmpty(request.getParameter(name), "");
    }

    /**
     * A missing header becomes an empty string; a present one is trimmed of surrounding
     * whitespace.
     */
    protected String getHeaderValue(String headerKey) {
        String headerValue = request.getHeader(headerKey);
        return headerValue == null ? "" : StringUtils.trim(headerValue);
    }

    /**
     * Passes no schemas, so columns get only tableAlias as their prefix, and none when it is null
     * or empty.
     */
    protected <T> QueryWrapper<T> buildQueryWrapper(FilterRequest request, String tableAlias) {
        return buildQueryWrapper(request, tableAlias, null);
    }

    /**
     * Filters are built first and sorting after. schemas maps an alias to the column names that
     * live under it and lets addCriteria choose a per-column prefix instead of tableAlias. A null
     * criteria list adds no filter.
     */
    protected <T> QueryWrapper<T> buildQueryWrapper(FilterRequest request, String tableAlias, Hashtable<String, List<String>> schemas) {
        // Root level criteria with a column are built once by buildMainQueryWrapper; groups are added to it as nested AND blocks.
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        if (request.getCriterias() != null) {
            // Without any root criterion that has a column the wrapper stays empty, so groups
            // alone make up the WHERE clause.
            if (request.getCriterias().stream().anyMatch(criteria -> StringUtils.isNotEmpty(criteria.getColumn()))) {
                queryWrapper = buildMainQueryWrapper(request.getCriterias(), tableAlias, schemas);
            }
            for (Criteria criteria : request.getCriterias()) {
                if (StringUtils.isNotEmpty(criteria.getColumn())) {
                    continue;
                }
                // Only one level of grouped criteria is handled.
                if (!CollectionUtils.isEmpty(criteria.getCriterias())) {
                    // An OR group is joined to what came before with OR; any other condition keeps
                    // the default AND.
                    if (StringUtils.equalsIgnoreCase(criteria.getCondition(), CONDITION_OR)) {
                        queryWrapper.or();
                    }
                    queryWrapper.and(lambdaQueryWrapper -> {
                        for (Criteria groupItem : criteria.getCriterias()) {
                            // Within a group each item's own condition decides how it joins the
                            // item before it.
                            if (StringUtils.equalsIgnoreCase(groupItem.getCondition(), CONDITION_OR)) {
                                lambdaQueryWrapper.or();
                            }

                            addCriteria(lambdaQueryWrapper, groupItem, tableAlias, schemas);
                        }
                    });
                }
            }
        }

        if (request.getOrders() != null) {
            for (Order order : request.getOrders()) {
                // Sort columns go into ORDER BY unconverted and without any alias prefix, so they
                // must already be valid column names.
                checkColumnName(order.getColumn());
                if (Utilities.equalsIgnoreCase(order.getOrder(), ORDER_DESC)) {
                    queryWrapper.orderByDesc(order.getColumn());
                } else if (Utilities.equalsIgnoreCase(order.getOrder(), ORDER_ASC)) {
                    queryWrapper.orderByAsc(order.getColumn());
                } else {
                    // For example "DESC" sorts descending, but "descending" lands here and aborts
                    // the whole build.
                    throw new RuntimeException("Invalid order type. order:" + order.getOrder());
                }
            }
        }
        return queryWrapper;
    }

    /**
     * Works in two passes: every item not marked OR goes into one AND block, every OR item into a
     * second block joined internally by OR, and the two blocks are ANDed. Example: a = 1 (and), b
     * = 2 (or), c = 3 (or) gives roughly (a = 1) AND (b = 2 OR c = 3), with items in list order
     * inside each block.
     */
    protected <T> QueryWrapper<T> buildMainQueryWrapper(List<Criteria> criterion, String tableAlias, Hashtable<String, List<String>> schemas) {
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        // These flags skip a nested block entirely when one side has no items.
        boolean hasOr = false;
        boolean hasAnd = false;
        for (Criteria groupItem : criterion) {
            if (Utilities.equalsIgnoreCase(groupItem.getCondition(), CONDITION_OR)) {
                hasOr = true;
            } else {
                hasAnd = true;
            }
        }

        if (hasAnd) {
            queryWrapper.and(lambdaQueryWrapper -> {
                for (Criteria groupItem : criterion) {
                    if (!Utilities.equalsIgnoreCase(groupItem.getCondition(), CONDITION_OR)) {
                        addCriteria(lambdaQueryWrapper, groupItem, tableAlias, schemas);
                    }
                }
            });
        }

        if (hasOr) {
            queryWrapper.and(lambdaQueryWrapper -> {
                for (Criteria groupItem : criterion) {
                    if (Utilities.equalsIgnoreCase(groupItem.getCondition(), CONDITION_OR)) {
                        // Every OR item is joined with OR to the item before it inside this block.
                        lambdaQueryWrapper.or();
                        addCriteria(lambdaQueryWrapper, groupItem, tableAlias, schemas);
                    }
                }
            });
        }

        return queryWrapper;
    }

    /**
     * A missing Pagination is filled with a default on the request itself, so later reads of
     * request.getPagination() see the same page and size. The page asks for a total count.
     */
    protected <T> IPage<T> buildPage(FilterRequest request) {
        if (request.getPagination() == null) {
            request.setPagination(new FilterRequest.Pagination());
        }

        return new Page<>(request.getPagination().getCurrent(), request.getPagination().getPageSize(), true);
    }

    /**
     * Same as buildPage(FilterRequest) but also sets whether MyBatis-Plus may optimise the count
     * SQL.
     */
    protected <T> IPage<T> buildPage(FilterRequest request, boolean optimizeCountSql) {
        if (request.getPagination() == null) {
            request.setPagination(new FilterRequest.Pagination());
        }

        Page<T> page = new Page<>(request.getPagination().getCurrent(), request.getPagination().getPageSize(), true);
        page.setOptimizeCountSql(optimizeCountSql);
        return page;
    }

    /**
     * Turns one leaf criterion into wrapper calls and returns the same wrapper, or null when the
     * column is null. The prefix comes from tableAlias unless schemas lists the converted column
     * under some alias: a converted column c with tableAlias t becomes t.c.
     */
    private <T> QueryWrapper<T> addCriteria(QueryWrapper<T> queryWrapper, Criteria criteria, String tableAlias, Hashtable<String, List<String>> schemas) {
        // Column names of non-date criteria are converted to snake case.
            String prefix = (tableAlias == null || tableAlias.equals("")) ? "" : tableAlias + ".";
            String columnName = criteria.getColumn();
        if (!TYPE_DATE.equals(criteria.getType())) {
            columnName = Utilities.convertToSnakeCase(criteria.getColumn());
        }

        // A null column stops here, before validation, and adds no condition.
        if (null == columnName) {
            return null;
        }
        // The check runs on the bare column; the prefix added below comes from tableAlias or
        // schemas and is not checked here.
        checkColumnName(columnName);

        if (schemas != null) {
            // When several aliases list the column, the last one met wins, and Hashtable key order
            // is unspecified.
            for (String alias : schemas.keySet()) {
                List<String> columns = schemas.get(alias);
                if (columns.contains(columnName)) {
                    prefix = alias + ".";
                }
            }
        }

        columnName = prefix + columnName;

        // A nested query supplies raw SQL for IN (...) through inSql; no other operator is
        // accepted with it, and the value is not used.
        if (!Utilities.isNullOrEmpty(criteria.getNestedQuery())) {
            switch (criteria.getOperator()) {
                case CRITERIA_IN:
                    queryWrapper.inSql(columnName, criteria.getNestedQuery());
                    break;

                default:
                    throw new RuntimeException(String.format("The %s's operator %s doesn't support for nested query.", columnName, criteria.getOperator(), criteria.getType()));
            }
        } else {
            // A type outside the four known ones adds nothing and returns the wrapper unchanged.
            if (TYPE_STRING.equals(criteria.getType())) {
                switch (criteria.getOperator()) {
                    case CRITERIA_EQ:
                        queryWrapper.eq(columnName, criteria.getValue());
                        break;

                    case CRITERIA_NOT_EQ:
                        queryWrapper.ne(columnName, criteria.getValue());
                        break;

                    // For strings, in maps to LIKE '%value%' and not in to NOT LIKE, both
                    // substring matches.
                    case CRITERIA_IN:
                        queryWrapper.like(columnName, criteria.getValue());
                        break;

                    case CRITERIA_NOT_IN:
                        queryWrapper.notLike(columnName, criteria.getValue());
                        break;

                    // likeRight puts the wildcard on the right (value%), likeLeft on the left
                    // (%value).
                    case CRITERIA_START_WITH:
                        queryWrapper.likeRight(columnName, criteria.getValue());
                        break;

                    case CRITERIA_END_WITH:
                        queryWrapper.likeLeft(columnName, criteria.getValue());
                        break;

                    case CRITERIA_EMPTY:
                        queryWrapper.isNull(columnName);
                        break;

                    case CRITERIA_NOT_EMPTY:
                        queryWrapper.isNotNull(columnName);
                        break;

                    default:
                        throw new RuntimeException(String.format("The %s's operator %s doesn't support.", columnName, criteria.getOperator()));
                }
            } else if (TYPE_BOOL.equals(criteria.getType())) {
                boolean value = false;
                // Only true or yes, in any case, give true; null, empty or any other text compares
                // as false.
                String strValue = criteria.getValue() == null ? "false" : criteria.getValue().toLowerCase();
                if ("true".equals(strValue) || "yes".equals(strValue)) {
                    value = true;
                }

                switch (criteria.getOperator()) {
                    case CRITERIA_EQ:
                        queryWrapper.eq(columnName, value);
                        break;

                    case CRITERIA_NOT_EQ:
                        queryWrapper.ne(columnName, value);
                        break;

                    case CRITERIA_EMPTY:
                        queryWrapper.isNull(columnName);
                        break;

                    case CRITERIA_NOT_EMPTY:
                        queryWrapper.isNotNull(columnName);
                        break;


                    default:
                        throw new RuntimeException(String.format("The %s's operator %s doesn't support for %s.", columnName, criteria.getOperator(), criteria.getType()));
                }
            } else if (TYPE_NUMBER.equals(criteria.getType())) {
                // An empty value becomes null; text that is not a decimal number makes the
                // BigDecimal constructor throw NumberFormatException.
                BigDecimal value = Utilities.isNullOrEmpty(criteria.getValue()) ? null : new BigDecimal(criteria.getValue());

                switch (criteria.getOperator()) {
                    case CRITERIA_EQ:
                        queryWrapper.eq(columnName, value);
                        break;

                    case CRITERIA_NOT_EQ:
                        queryWrapper.ne(columnName, value);
                        break;

                    case CRITERIA_EQUAL_GREATER:
                        queryWrapper.ge(columnName, value);
                        break;

                    case CRITERIA_EQUAL_SMALLER:
                        queryWrapper.le(columnName, value);
                        break;

                    case CRITERIA_GREATER:
                        queryWrapper.gt(columnName, value);
                        break;

                    case CRITERIA_SMALLER:
                        queryWrapper.lt(columnName, value);
                        break;

                    case CRITERIA_EMPTY:
                        queryWrapper.isNull(columnName);
                        break;

                    case CRITERIA_NOT_EMPTY:
                        queryWrapper.isNotNull(columnName);
                        break;


                    default:
                        throw new RuntimeException(String.format("The %s's operator %s doesn't support for %s.", columnName, criteria.getOperator(), criteria.getType()));
                }
            } else if (TYPE_DATE.equals(criteria.getType())) {
                // Without a value only the emptiness tests are accepted.
                if (Utilities.isNullOrEmpty(criteria.getValue())) {
                    switch (criteria.getOperator()) {
                        case CRITERIA_EMPTY:
                            queryWrapper.isNull(columnName);
                            break;
                        case CRITERIA_NOT_EMPTY:
                            queryWrapper.isNotNull(columnName);
                            break;

                        default:
                            throw new RuntimeException(String.format("The %s's operator %s doesn't support for %s.", columnName, criteria.getOperator(), criteria.getType()));
                    }
                } else {
                    // Expects ISO yyyy-MM-dd text, otherwise LocalDate.parse throws
                    // DateTimeParseException. Each comparison treats date D as the whole day from
                    // D up to, but excluding, D+1.
                    LocalDate date = LocalDate.parse(criteria.getValue());
                    switch (criteria.getOperator()) {
                        case CRITERIA_EQ: // Equal means the period between 00:00:00 ~ 23:59:59:999999
                            queryWrapper.ge(columnName, date);
                            queryWrapper.lt(columnName, date.plusDays(1));
                            break;

                        case CRITERIA_NOT_EQ:
                            // The copy is needed because columnName is reassigned above and so
                            // cannot be captured by the lambda.
                            String dateColumn = columnName;
                            // Not-equal puts lt OR ge in its own parentheses so the OR does not
                            // spread into the surrounding AND chain.
                            queryWrapper.nested(dateWrapper -> dateWrapper.lt(dateColumn, date)
                                    .or().ge(dateColumn, date.plusDays(1)));
                            break;

                        case CRITERIA_EQUAL_GREATER:
                            queryWrapper.ge(columnName, date);
                            break;

                        case CRITERIA_EQUAL_SMALLER:
                            // <= D includes all of day D by stopping before the start of D+1.
                            queryWrapper.lt(columnName, date.plusDays(1));
                            break;

                        case CRITERIA_GREATER:
                            // > D excludes all of day D by starting at D+1; < D below likewise
                            // ends before D begins.
                            queryWrapper.ge(columnName, date.plusDays(1));
                            break;

                        case CRITERIA_SMALLER:
                            queryWrapper.lt(columnName, date);
                            break;


                        default:
                            throw new RuntimeException(String.format("The %s's operator %s doesn't support for %s.", columnName, criteria.getOperator(), criteria.getType()));
                    }
                }
            }
        }

        return queryWrapper;
    }

    /**
     * Throws for null or for anything that is not an identifier with at most one dotted alias:
     * t.created_at passes, while created_at desc or a quoted name fails.
     */
    private static void checkColumnName(String columnName) {
        if (columnName == null || !COLUMN_NAME.matcher(columnName).matches()) {
            throw new RuntimeException("Invalid column name. column:" + columnName);
        }
    }
}
