/*
 * Serves reports that are defined as JSON files in a folder. It lists menus and reports, runs
 * warning SQL, pages report queries, imports spreadsheet grids into a table, exports rows to xlsx,
 * and updates or deletes rows by primary key. Each per-report operation first loads the definition
 * through ReportHelper.readAsReport(folder, id) and reads keys such as table, primaryKey, schemas,
 * externalSchema and externalMethods from it. Imports run batchUpdate, then findHeaderRow and
 * convertValue, then one of performBatchInsert, performBatchUpsert or performBatchUpdate, which
 * build MyBatis SQL with #{item.column} placeholders and hand it to the mapper with the row maps.
 * The only state shared between calls is the static logger and the static Jackson ObjectMapper.
 */
package org.zaldaria.erp.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.zaldaria.common.dynamic.datasource.DynamicDataSource;
import org.zaldaria.common.service.CommonService;
import org.zaldaria.common.utils.ExcelUtilsV2;
import org.zaldaria.common.utils.Utilities;
import org.zaldaria.erp.customized.ReportHelper;
import org.zaldaria.erp.js.JavaScriptContext;
import org.zaldaria.erp.js.Utils;
import org.zaldaria.erp.mapper.ReportMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Extends CommonService with ReportMapper and the raw Map type, so rows travel as maps from column
 * name to value rather than as entity objects.
 */
@Service
@DynamicDataSource("report")
public class ReportService extends CommonService<ReportMapper, Map> {

    private static final Logger logger = LoggerFactory.getLogger(ReportService.class);
    /**
     * Shared by every call and never reconfigured after construction, which lets concurrent
     * requests use Jackson's ObjectMapper for reads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Hands the mapper to the base service; the methods below reach it as baseMapper.
     */
    public ReportService(ReportMapper mapper) {
        super(mapper);
    }


    /**
     * Returns true only when folder is non-blank and folder/menu/index.json exists as a regular
     * file. A missing folder, a directory with that name, or a path the platform rejects all yield
     * false, and the exception case is logged instead of thrown.
     */
    public boolean checkCustomReport(String folder) {
        if (StringUtils.isBlank(folder)) return false;
        boolean check = false;
        try {
            // Path.of can throw InvalidPathException for characters the file system does not
            // accept, and the catch below turns that into false.
            Path menuFile = Path.of(folder, "menu", "index.json");
            if (Files.exists(menuFile) && Files.isRegularFile(menuFile)) {
                check = true;
            }
        } catch (Exception e) {
            logger.error("checkCustomReport error", e);
        }
        return check;
    }

    /**
     * Returns the parsed menu/index.json array, or an empty list when checkCustomReport fails or
     * parsing throws. Because readValue either returns the whole list or throws, callers get
     * either every menu entry or none.
     */
    public List<Map<String, Object>> listMenus(String folder) {
        List<Map<String, Object>> menus = new ArrayList<>();
        boolean check = checkCustomReport(folder);
        if (check) {
            try {
                Path menuFile = Path.of(folder, "menu", "index.json");
                // The file must hold a JSON array of objects; a single top-level object makes
                // Jackson throw, and the result is then an empty list.
                List<Map<String, Object>> reporter = OBJECT_MAPPER.readValue(menuFile.toFile(),
                        new TypeReference<List<Map<String, Object>>>() {
                        });
                menus.addAll(reporter);
            } catch (Exception e) {
                logger.error("listMenus error", e);
            }
        }
        return menus;
    }

    /**
     * Walks folder recursively and reads every .json file whose parent directory is not named menu
     * (ignoring case). It keys each definition by its id, so a later file with the same id
     * replaces an earlier one, and which one survives depends on the walk order. A file without an
     * id is stored under the null key, which HashMap allows, so all such files collapse into one
     * entry.
     */
    public List<Map<String, Object>> listReports(String folder) {
        Map<String, Map<String, Object>> reports = new HashMap<>();
        // folder must not be null, since Paths.get(null) throws NullPointerException outside the
        // try. A folder that does not exist makes Files.walk throw an IOException, which is
        // logged, and the method then returns an empty list.
        try (Stream<Path> paths = Files.walk(Paths.get(folder))) {
            paths.forEach(path -> {
                if (Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json") && !"menu".equalsIgnoreCase(path.getParent().getFileName().toString()) ) {
                    try {
                        Map<String, Object> reporter = OBJECT_MAPPER.readValue(path.toFile(),
                                new TypeReference<Map<String, Object>>() {
                                });
                        // Drops the action entry of every external method before the definition
                        // goes to callers. Each value under externalMethods must be a JSON object;
                        // if one is not, the cast throws, the catch logs it, and that whole file
                        // is left out of the result.
                        if (reporter.containsKey("externalMethods")) {
                            Map<String, Object> originalMethods = (Map<String, Object>) reporter.get("externalMethods");
                            for (Object key : originalMethods.keySet()) {
                                Map<String, Object> externalMethod = (Map<String, Object>) originalMethods.get(key);
                                externalMethod.remove("action");
                            }
                        }
                        // 使用 id 作为 key 存储到 Map
                        reports.put((String) reporter.get("id"), reporter);
                    } catch (Exception ex) {
                        logger.error("Read {} File error.", path.getFileName(), ex);
                    }
                }
            });
        } catch (IOException e) {
            logger.error("Read {} folder error.", folder, e);
        }

        // Projects each definition onto a fixed set of keys. A key missing from the file becomes
        // null, except index, which falls back to an empty string. The list order follows HashMap
        // iteration, not the index value.
        return reports.values().stream().map(reportMapper -> {
            HashMap<String, Object> retValue = new HashMap<>();
            retValue.put("menu", reportMapper.get("menu"));
            retValue.put("name", reportMapper.get("name"));
            retValue.put("displayName", reportMapper.get("displayName"));
            retValue.put("description", reportMapper.get("description"));
            retValue.put("id", reportMapper.get("id"));
            retValue.put("actions", reportMapper.get("actions"));
            retValue.put("options", reportMapper.get("options"));
            retValue.put("externalMethods", reportMapper.get("externalMethods"));
            retValue.put("summary", reportMapper.get("summary"));
            retValue.put("footTotal", reportMapper.get("footTotal"));
            retValue.put("index", MapUtils.getString(reportMapper, "index", ""));
            return retValue;
        }).collect(Collectors.toList());
    }

    /**
     * Uses the same recursive walk and menu filter as listReports but keeps no per-id map, so
     * every file contributes its entries even when ids repeat. Of each file's warningCondition
     * list it keeps only the entries whose enable value MapUtils reads as true: Boolean true, a
     * string such as "true", or a non-zero number.
     */
    public List<Map<String, Object>> listWarningCondition(String folder) {
        List<Map<String, Object>> warningConditions = new ArrayList<>();
        // The walk stream is sequential, so the adds from inside forEach happen one after another
        // on the same ArrayList.
        try (Stream<Path> paths = Files.walk(Paths.get(folder))) {
            paths.forEach(path -> {
                if (Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json") && !"menu".equalsIgnoreCase(path.getParent().getFileName().toString()) ) {
                    try {
                        Map<String, Object> reporter = OBJECT_MAPPER.readValue(path.toFile(),
                                new TypeReference<Map<String, Object>>() {
                                });
                        if (reporter.containsKey("warningCondition")) {
                            Object warningConditionObject = reporter.get("warningCondition");
                            // A conversion or parse failure here is caught per file below, so one
                            // bad file drops only its own conditions.
                            List<Map<String, Object>> warningConditionList = Utilities.castListMap(warningConditionObject, String.class, Object.class);
                            warningConditions.addAll(warningConditionList.stream().filter(obj->MapUtils.getBooleanValue(obj, "enable")).toList());
                        }
                    } catch (Exception ex) {
                        logger.error("Read {} warningCondition error.", path.getFileName(), ex);
                    }
                }
            });
        } catch (IOException e) {
            logger.error("Read {} folder error.", folder, e);
        }
        return warningConditions;
    }

    /**
     * Runs each condition's sql with an empty parameter map and collects its message when the
     * first returned row has a true warning_flag. Rows after the first are ignored. For example, a
     * query returning [{warning_flag: true}] adds the message, and an empty result adds nothing. A
     * condition with a blank message or blank sql is skipped. A failing query is logged and the
     * remaining conditions still run. The list itself must not be null, because size() is called
     * first.
     */
    public List<String> execWarningCondition(List<Map<String, Object>> warningConditions) {
        List<String> warningMessages = new ArrayList<>();
        logger.info("execWarningCondition warningConditions size {}", warningConditions.size());
        warningConditions.forEach(warningCondition -> {
            try {
                String message = MapUtils.getString(warningCondition, "message");
                String sql = MapUtils.getString(warningCondition, "sql");
                if (StringUtils.isNotBlank(message) && StringUtils.isNotBlank(sql)) {
                    List<Map<String, Object>> dataList = baseMapper.selectByCustom(sql, new HashMap<>());
                    if (CollectionUtils.isNotEmpty(dataList)) {
                        boolean warning_flag = MapUtils.getBooleanValue(dataList.get(0), "warning_flag");
                        if(warning_flag){
                            warningMessages.add(message);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("execWarningCondition error", ex);
            }
        });
        logger.info("execWarningCondition warningMessages size {}", warningMessages.size());
        return warningMessages;
    }

    /**
     * Returns the definition's schemas value as it stands. The result is null both when the key is
     * absent and when reading the definition throws, so callers must handle null.
     */
    public List listSchema(String folder, String id) {
        try {
            Map<String, Object> reporter = ReportHelper.readAsReport(folder, id);
            return (List) reporter.get("schemas");
        } catch (Exception ex) {
            logger.error("Read {} File error. Error: {}", folder, ex.getMessage());
            return null;
        }
    }

    /**
     * Loads sql and orderby from the definition and appends each orderby entry to the caller's
     * wrapper in list order. The order is descending when type equals DESC (ignoring case) and
     * ascending otherwise, including when type is missing. Each entry needs a name, or toString
     * throws. When the definition cannot be read, the method returns null instead of a page.
     */
    public IPage<Map> selectReportPageEx(IPage<Map> page, QueryWrapper<Map> queryWrapper, String folder, String id) {
        String sql = null;
        List<Map> orderby = null;
        try {
            Map<String, Object> reporter = ReportHelper.readAsReport(folder, id);
            sql = (String) reporter.get("sql");
            orderby = (List<Map>) reporter.get("orderby");
        } catch (Exception ex) {
            logger.error("Read {} File error. Error: {}", folder, ex.getMessage());
            return null;
        }

        if (orderby != null) {
            for (Map orderbyMap : orderby) {
                if (Utilities.equalsIgnoreCase((String) orderbyMap.get("type"), "DESC")) {
                    queryWrapper.orderByDesc(orderbyMap.get("name").toString());
                } else {
                    queryWrapper.orderByAsc(orderbyMap.get("name").toString());
                }
            }
        }
        // Runs the report SQL once with the caller's page and the wrapper, which now carries the
        // order-by clauses.
        IPage<Map> resultPage = baseMapper.selectPageEx(page, queryWrapper, sql);
        long currentPage = page.getCurrent();
        long pages = resultPage.getPages();
        // With no pages at all, the requested page number is reset to 1 on the caller's page
        // object, and the first, empty result is returned without a second query.
        if (pages == 0) {
            page.setCurrent(1);
        } else if (currentPage > pages && pages > 0) {
            // 当前页码超出总页数时，结果会返回 0 条记录；
            // 改为最后一页重新查询，保证至少返回一条记录。
            page.setCurrent(pages);
            // Example: page 7 of size 10 against 45 rows gives 5 pages, so current is set to 5 and
            // the query runs again, returning rows 41 to 45. The wrapper already holds its
            // order-by, so the repeated query sorts the same way.
            return baseMapper.selectPageEx(page, queryWrapper, sql);
        }
        return resultPage;
    }

    /**
     * Imports a grid of cells, one list per spreadsheet row, into the definition's table. It finds
     * the header row, maps header texts to schema keys, converts each cell by its schema type,
     * checks required fields, and optionally runs each field's validateExp script. If anything
     * fails, it throws one exception listing the messages and writes nothing. Otherwise it
     * inserts, upserts or updates depending on primaryKey and sqlCaps, and returns the number of
     * row maps handed to the mapper.
     */
    public int batchUpdate(List<List<Object>> data, String folder, String id) throws Exception {
        // Used only to name the definition file in log and exception messages; the definition
        // itself is read through ReportHelper.
        Path schemaFile = Path.of(folder, id + ".json");
        String tableName = null;
        String primaryKey = null;
        Map<String, Object> excelMap = null;
        List<Map<String, Object>> schemas = null;
        ArrayList<String> sqlCaps = null;
        Map<String, Object> options = new HashMap<>();
        // Load table name from schema file
        try {
            // Any failure while reading these keys, including the missing-table check, is rethrown
            // as one Exception that names the file and keeps the cause.
            Map<String, Object> reporter = ReportHelper.readAsReport(folder, id);
            tableName = MapUtils.getString(reporter, "table");
            primaryKey = MapUtils.getString(reporter, "primaryKey");
            Map<String, Object> externalSchema = Utilities.castMap(reporter.get("externalSchema"), String.class, Object.class);
            excelMap = Utilities.castMap(externalSchema.get("excel"), String.class, Object.class);
            schemas = (List<Map<String, Object>>) reporter.get("schemas");
            // sqlCaps may be absent; later it is only consulted for update_only when a primary key
            // is defined.
            sqlCaps = (ArrayList<String>) reporter.get("sqlCaps");
            if (reporter.containsKey("options")) {
                options = Utilities.castMap(reporter.get("options"), String.class, Object.class);
            }
            if (tableName == null || tableName.trim().isEmpty()) {
                logger.error("table not found in schema file: {}", schemaFile.getFileName());
                throw new Exception("table not found in schema file: " + schemaFile.getFileName());
            }
        } catch (Exception ex) {
            logger.error("Read {} File error. Error: {}", schemaFile.getFileName(), ex.getMessage());
            throw new Exception("Read " + schemaFile.getFileName() + " File error. " + ex.getMessage(), ex);
        }

        // Checked only after the definition loads, so definition errors surface before an empty
        // grid does. Fewer than two rows returns 0 without touching the database.
        if (data == null || data.isEmpty() || data.size() < 2) {
            logger.warn("No sufficient data to process (need at least 2 rows: header, chinese names, data)");
            return 0;
        }
        // Find the header row (first row that matches the pattern)
        String columnHeader = MapUtils.getString(excelMap, "columnHeader", "");
        // mappingKey names the schema property whose value is compared with header text. It
        // defaults to key, so header cells are matched against schema keys after
        // camelCase-to-snake_case conversion.
        String mappingKey = MapUtils.getString(excelMap, "mappingKey", "key");
        // When columnHeader names fields that all appear in one row, that row is the header, and
        // data starts right after it.
        int columnSeqIndex = findHeaderRow(data, columnHeader);
        int skipLines = 0;
        if (columnSeqIndex < 0) {
            // Fallback layout: the header sits at columnIndex (default 0) and skipLines rows
            // (default 1) follow it before the data. For example, 0 and 1 give startIndex 2, so
            // row 1 is skipped as a title row. A located header row at index 3 with skipLines 0
            // gives startIndex 4.
            columnSeqIndex = MapUtils.getInteger(excelMap, "columnIndex", 0);
            skipLines = MapUtils.getInteger(excelMap, "skipLines", 1);
            mappingKey = "key"; // 表头映射类型始终是 key
        }
        int startIndex = columnSeqIndex + 1 + skipLines;

        List<Object> excelHeaders = data.get(columnSeqIndex);
        // subList throws IndexOutOfBoundsException when startIndex is past the end of data, for
        // example when skipLines is larger than the rows supplied.
        List<List<Object>> dataRows = data.subList(startIndex, data.size()); // Skip Excel header and Chinese names

        // 收集模式中定义的字段信息
        List<String> dbFields = new ArrayList<>();
        // dbFields, dbTypes, dbTitles and excelFields are parallel: position i in each describes
        // the same schema entry. The code relies on this when it turns an indexOf result in one
        // list into a value from another.
        List<String> dbTypes = new ArrayList<>();
        List<String> dbTitles = new ArrayList<>();
        List<String> excelFields = new ArrayList<>();
        List<String> dbReadonlyFields = new ArrayList<>();
        List<String> dbRequiredFields = new ArrayList<>();
        // Keeps schema order, so server-side validation runs field by field in the order the
        // schemas list them. Null scripts are stored too and are skipped later by the isNotBlank
        // test.
        Map<String, String> validateScripts = new LinkedHashMap<>();
        Map<String, Object> defaultValues = new HashMap<>();
        Map<String, List<Map<String, Object>>> confDropdownFields = new HashMap<>();
        Map<String, String> confHeadersFields = new HashMap<>();
        // Server-side validation scripts run only when options.validateInServer is true. A
        // definition without options falls back to the empty map created above, which reads as
        // false.
        boolean validateInServer = MapUtils.getBooleanValue(options, "validateInServer");
        if (schemas != null) {
            for (Map<String, Object> schema : schemas) {
                String dbKey = MapUtils.getString(schema, "key");
                String dbType = MapUtils.getString(schema, "type", "string");
                String dbTitle = MapUtils.getString(schema, "title", dbKey);
                String defaultValue = MapUtils.getString(schema, "defaultValue");
                String validationScript = MapUtils.getString(schema, "validateExp");
                // For example, with mappingKey title a header cell reading Amount matches the
                // schema whose title is Amount. A schema lacking that property falls back to its
                // key.
                String excelField = MapUtils.getString(schema, mappingKey, dbKey);
                // Only schemas with a key enter the parallel lists, default values and validation
                // scripts.
                if (dbKey != null) {
                    dbFields.add(dbKey);
                    dbTypes.add(dbType);
                    dbTitles.add(dbTitle);
                    excelFields.add(excelField);
                    boolean skipValidateField = MapUtils.getBooleanValue(schema, "skipValidateInServer");
                    if (!skipValidateField) {
                        validateScripts.put(dbKey, validationScript);
                    }
                    defaultValues.put(dbKey, defaultValue);
                }
                if (Utilities.equalsIgnoreCase(dbType, "dropdown")) {
                    List<Map<String, Object>> dropdownItems = Utilities.castListMap(MapUtils.getObject(schema, "dropdown"), String.class, Object.class);
                    confDropdownFields.put(dbKey, dropdownItems);
                }
                // headers lists alternative header texts for this field, separated by commas
                // without trimming. If two schemas list the same alias, the later one wins. When
                // mappingKey is key, aliases are looked up after snake_case conversion, so they
                // must be written in that converted form to match.
                String headers = MapUtils.getString(schema, "headers", "");
                if (!Utilities.isNullOrEmpty(headers)) {
                    for (String headerField : headers.split(",")) {
                        confHeadersFields.put(headerField, dbKey);
                    }
                }
                if (MapUtils.getBoolean(schema, "readonly", false)) {
                    dbReadonlyFields.add(dbKey);
                }
                if (MapUtils.getBoolean(schema, "required", false)) {
                    dbRequiredFields.add(dbKey);
                }

            }
        }

        // Create mapping from Excel columns to database columns (using Chinese column names)
        Map<String, String> excelToDbMapping = new HashMap<>();
        Map<String, Integer> excelColumnIndexMap = new HashMap<>();
        String[] types = new String[excelHeaders.size()];
        // Each header cell must be a String or null; any other cell type fails the cast with
        // ClassCastException.
        for (int i = 0; i < excelHeaders.size(); i++) {
            String header = (String) excelHeaders.get(i);
            if (header != null && !header.trim().isEmpty()) {
                // Removes text in ASCII or full-width parentheses before matching. For example,
                // Amount(USD) becomes Amount. If two columns trim to the same text, the later
                // column index replaces the earlier one.
                String trimmedHeader = header.replaceAll("\\([^)]*\\)|\\（[^）]*\\）", "").trim();
                excelColumnIndexMap.put(trimmedHeader, i);
                // Convert Chinese column name to English column name (with camelToSnake conversion)
                String excelColumnName = trimmedHeader;
                if (Utilities.equalsIgnoreCase(mappingKey, "key")) {
                    // For example, a header orderNo becomes order_no before it is looked up among
                    // the schema keys.
                    excelColumnName = camelCaseToSnakeCase(trimmedHeader);
                }
                // Exact match on the schema's mapping value comes first, then the header aliases.
                // An unmatched header is ignored, and its types slot stays null.
                int columnIndex = excelFields.indexOf(excelColumnName);
                if (columnIndex < 0) {
                    String dbField = confHeadersFields.get(excelColumnName);
                    if (StringUtils.isNotBlank(dbField)) {
                        columnIndex = dbFields.indexOf(dbField);
                    }
                }
                if (columnIndex >= 0) {
                    excelToDbMapping.put(trimmedHeader, dbFields.get(columnIndex)); // Use original Chinese name as key
                    types[i] = dbTypes.get(columnIndex);
                }
            }
        }

        // The context exposes Utils under the name utils to the validation scripts. init must run
        // before any eval, and close runs once after all rows.
        JavaScriptContext scriptContext = JavaScriptContext.JavaScriptBuilder.create().push("utils", Utils.getInstance()).build();
        scriptContext.init();

        // Convert data to database-compatible format
        List<String> validateMessages = new ArrayList<>();
        List<Map<String, Object>> dataList = new ArrayList<>();
        // Reused across rows. Every mapped column is overwritten on each row, even with null, so a
        // field that has a script but no mapped column always looks up null and is validated as an
        // empty string.
        Map<String, Object> validateValues = new HashMap<>();
        // Incremented before each row, so the first data row reports startIndex + 1. With
        // startIndex 2, data.get(2) is reported as row 3, which is its 1-based spreadsheet row
        // number when the grid starts at the sheet's first row.
        int rowIndex = startIndex;
        // Process each row
        for (List<Object> row : dataRows) {
            rowIndex++;//累加记录行的行号
            Map<String, Object> rowMap = new HashMap<>();
            // Process each column in the row
            for (Map.Entry<String, String> mapping : excelToDbMapping.entrySet()) {
                String excelColumn = mapping.getKey(); // Chinese column name
                String dbColumn = mapping.getValue(); // Database column name
                Integer columnIndex = excelColumnIndexMap.get(excelColumn);
                if (columnIndex != null) {
                    String type = types[columnIndex];
                    List<Map<String, Object>> dropdownItems = new ArrayList<>();
                    if (Utilities.equalsIgnoreCase(type, "dropdown")) {
                        dropdownItems = confDropdownFields.get(dbColumn);
                    }
                    Object defValue = defaultValues.get(dbColumn);
                    // A row shorter than the header row gives null for the missing cells, and that
                    // null then takes the schema's defaultValue inside convertValue.
                    Object value = convertValue(columnIndex < row.size() ? row.get(columnIndex) : null, type, defValue, dropdownItems);
                    // Null values are left out of rowMap, so a required field whose cell is blank
                    // and that has no default counts as missing below.
                    if (value != null) rowMap.put(dbColumn, value);
                    validateValues.put(dbColumn, value);
                }
            }

            // A row whose cells all convert to null is neither checked for required fields nor
            // imported, although the validation below still runs for it.
            if (!rowMap.isEmpty()) {
                //检查必填字段
                Set<String> excelToDbKeys = rowMap.keySet();
                // containsAll with an empty required list is true, so definitions without required
                // fields never reach this check's failure path.
                boolean allContained = CollectionUtils.containsAll(excelToDbKeys, dbRequiredFields);//校验所有excel字段都包含所有必须的字段
                if (CollectionUtils.isNotEmpty(dbRequiredFields) && !allContained) {
                    String finalMappingKey = mappingKey;
                    // 检查哪些 required 字段缺失，然后根据 mappingKey 处理字段名显示
                    Set<String> missingKeys = dbRequiredFields.stream().filter(ele-> !excelToDbKeys.contains(ele)).map(ele -> {
                        String missingTitle = dbTitles.get(dbFields.indexOf(ele));
                        if (Utilities.equalsIgnoreCase(finalMappingKey, "key")) {
                            // 当 mappingKey 为 'key' 时，显示为 title(key) 格式，需要将 key 转换为 camelCase
                            missingTitle = missingTitle + "(" + snakeCaseToCamelCase(ele) + ")";
                        }
                        return missingTitle;
                    }).collect(Collectors.toSet());
                    validateMessages.add(String.format("数据缺少字段：%s", StringUtils.join(missingKeys, ",")));
                    // Stops at the first row missing a required field, and the message also
                    // carries any validation messages gathered from earlier rows.
                    throw new Exception(StringUtils.join(validateMessages, "<br/>"));
                }

                dataList.add(rowMap);
            }

            if(validateInServer) {
                for (Map.Entry<String, String> entry : validateScripts.entrySet()) {
                    String fieldKey = entry.getKey();
                    String validateScript = entry.getValue();
                    if (StringUtils.isNotBlank(validateScript)) {
                        Object title = dbTitles.get(dbFields.indexOf(fieldKey));
                        // A null value is passed to the script as an empty string.
                        Object value = Objects.toString(validateValues.get(fieldKey), "");
                        logger.info("Validating column: [{}], value: [{}], validateScript: {}", title, value, validateScript);
                        scriptContext.update("value", value);
                        // The script sees a copy of the row, so changes it makes to item do not
                        // reach the row that gets imported.
                        Map copy = new HashMap(rowMap);
                        scriptContext.update("item", copy);
                        // validateExp is used as the body of a function eval(value, item). It must
                        // return an object whose code is the Integer 0 to pass, for example return
                        // {code: 0}. A missing code counts as a failure, and a code that arrives
                        // as another numeric type fails the int cast.
                        Map validation = scriptContext.eval("function eval(value, item) {" + validateScript + "}; eval(value, item);", Map.class);
                        if (!(validation.containsKey("code") && (int) validation.get("code") == 0)) {
                            logger.error("Validation is failed. Row: [{}], Column: [{}], Value: [{}]. Error: {}",
                                    rowIndex, title, value, validation.get("message"));
                            // Collects at most 10 messages, and at most one per row because of the
                            // break. Once 10 are held, further failures are only logged and the
                            // remaining fields of the row are still evaluated.
                            if (validateMessages.size() < 10) {
                                // 校验失败
                                validateMessages.add(String.format("Row: [%s], Column: [%s], Value: [%s]. %s",
                                        rowIndex, title, value, validation.get("message")));
                                break;
                            }
                        }
                    }
                }
            }
        }
        scriptContext.close();
        logger.info("Size validateMessages: {}, dataList: {}", validateMessages.size(), dataList.size());
        // All collected messages are thrown together, joined with <br/>, so a single invalid row
        // prevents any write.
        if (!validateMessages.isEmpty()) {
            // 校验失败
            throw new Exception(StringUtils.join(validateMessages, "<br/>"));
        }

        if (dataList.isEmpty()) {
            logger.warn("No valid data rows to process");
            return 0;
        }

        try {
            // Use custom mapper to handle dynamic table operations
            if (primaryKey == null || primaryKey.trim().isEmpty()) {
                return performBatchInsert(tableName, dataList, excelToDbMapping);
            }
            else {
                if(sqlCaps != null && sqlCaps.contains("update_only"))
                    return performBatchUpdate(tableName, primaryKey, dataList, excelToDbMapping, dbReadonlyFields);
                else
                    return performBatchUpsert(tableName, primaryKey, dataList, excelToDbMapping, dbReadonlyFields);
            }

        } catch (Exception ex) {
            logger.error("Batch operation failed. Error: {}", ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Finds the header row in the Excel data that matches the column header pattern
     */
    private int findHeaderRow(List<List<Object>> data, String columnHeader) {
        int rowIndex = -1;
        if (StringUtils.isNotBlank(columnHeader)) {
            String[] headerFields = columnHeader.split(",");
            for (int i = 0; i < data.size(); i++) {
                List<Object> lineData = data.get(i);
                int matchCount = 0;
                for (String headerField : headerFields) {
                    if (!lineData.contains(headerField)) {
                        logger.warn("No match found for header field: " + headerField);
                        break;
                    }
                    matchCount++;
                }
                if (matchCount == headerFields.length) {
                    rowIndex = i;
                    break;
                }
            }
        }
        return rowIndex;
    }


    /**
     * Generate Excel file with the same column order and layout as the template
     */
    public String generatedReportFile(List<Map<String, Object>> data, String reportFolder, String folder, String id) {
        try {
            // Load table schema for these columns
            Map<String, Object> schemaConfig = ReportHelper.readAsReport(folder, id);
            String tableName = MapUtils.getString(schemaConfig, "table");
            String displayName = MapUtils.getString(schemaConfig, "displayName");
            List<Map<String, Object>> schemas = Utilities.castListMap(schemaConfig.get("schemas"), String.class, Object.class);
            Map<String, Object> externalSchema = Utilities.castMap(schemaConfig.get("externalSchema"),String.class, Object.class);
            Map<String, Object> excelMap = Utilities.castMap(externalSchema.get("excel"),String.class, Object.class);
            // Defaults to key,title, which writes both header rows. The default applies only when
            // exportHeader is absent; an explicit blank value takes the else branch below, which
            // also writes both.
            String exportHeader = MapUtils.getString(excelMap, "exportHeader", "key,title");
            if (tableName == null || CollectionUtils.isEmpty(schemas)) {
                throw new RuntimeException("Invalid schema configuration: missing table or schemas");
            }
            // Filter out hidden schemas and sort by index to match template column order
            List<Map<String, Object>> visibleSchemas = schemas.stream()
                    .filter(schema -> !Boolean.TRUE.equals(schema.get("hidden")))
                    .sorted((a, b) -> { // 按 index 按顺序排序
                        // index must hold an integer in the JSON, or this cast throws. The sort is
                        // stable, so schemas with equal or missing index keep their listed order,
                        // and those without index go last.
                        Integer indexA = (Integer) a.get("index");
                        Integer indexB = (Integer) b.get("index");
                        // 如果任一索引为空，默认为高值（放在末尾）
                        if (indexA == null) indexA = Integer.MAX_VALUE;
                        if (indexB == null) indexB = Integer.MAX_VALUE;
                        return indexA.compareTo(indexB);
                    })
                    .toList();
            // Extract column information in the same order as template
            StringBuilder columns = new StringBuilder();
            for (Map<String, Object> schema : visibleSchemas) {
                columns.append(schema.get("key")).append(",");
            }
            // Requires at least one visible schema; with none, the builder is empty and
            // deleteCharAt throws.
            columns.deleteCharAt(columns.length() - 1); // Remove the last comma
            String[] tableHeaders = visibleSchemas.stream()
                    .map(schema -> schema.get("key"))
                    .toArray(String[]::new);
            // The first header row shows each key in camelCase, for example order_no as orderNo,
            // while tableHeaders keeps the raw keys used to read result columns.
            String[] englishHeaders = visibleSchemas.stream()
                    .map(schema -> snakeCaseToCamelCase((String) schema.get("key")))
                    .toArray(String[]::new);
            String[] chineseHeaders = visibleSchemas.stream()
                    .map(schema -> schema.get("title"))
                    .toArray(String[]::new);
            // Query database for all records that match the selected data
            List<Map<String, Object>> queryResults = new ArrayList<>();
            if (data == null || data.isEmpty()) {
                // 如果未选定任何数据，则返回空 Excel（仅包含标题）
            } else {
                // 为每个选定的项目构建 WHERE 条件
                // 使用 schemaConfig 中的 primaryKey 字段来确定主键（支持复合主键）
                String primaryKeyStr = (String) schemaConfig.get("primaryKey");
                // 验证 primaryKey 是否存在
                if (primaryKeyStr == null || primaryKeyStr.trim().isEmpty()) {
                    throw new RuntimeException("Primary key not defined in schema");
                }
                // 支持逗号分隔的复合主键
                String[] primaryKeys = primaryKeyStr.split(",");
                for (int i = 0; i < primaryKeys.length; i++) {
                    primaryKeys[i] = primaryKeys[i].trim();
                }
                // One query runs per picked item, so results follow the selection order, and
                // picking the same row twice exports it twice.
                for (Map<String, Object> item : data) {
                    List<String> conditions = new ArrayList<>();
                    Map<String, Object> queryParams = new HashMap<>();
                    // 添加所有主键字段条件
                    for (String primaryKey : primaryKeys) {
                        // Key columns missing from an item are left out of its condition, so an
                        // item carrying only some key values can match several rows. An item
                        // carrying none is skipped.
                        Object value = item.get(primaryKey);
                        if (value != null) {
                            // The nanoTime suffix keeps the parameter names within one item's
                            // condition distinct, and the values are bound as #{params.name}
                            // parameters rather than written into the SQL text.
                            String paramName = primaryKey + "_" + System.nanoTime();
                            conditions.add(primaryKey + " = #{params." + paramName + "}");
                            queryParams.put(paramName, value);
                        }
                    }
                    if (!conditions.isEmpty()) {
                        String whereClause = String.join(" AND ", conditions);
                        List<Map<String, Object>> rows = baseMapper.selectByConditions(columns.toString(), tableName, whereClause, queryParams);
                        queryResults.addAll(rows);
                    }
                }
            }
            // Generate Excel file
            String timestamp = String.valueOf(System.currentTimeMillis());
            // For example, id sales with time 1700000000000 gives sales_1700000000000.xlsx. Only
            // this name is returned, and the caller combines it with reportFolder.
            String fileName = id + "_export_" + timestamp + ".xlsx";
            Path outputPath = Paths.get(reportFolder);
            if (!Files.exists(outputPath)) {
                Files.createDirectories(outputPath);
            }
            Path outputFile = outputPath.resolve(fileName);
            // 准备所有 Excel 数据
            List<Object> excelRows = new ArrayList<>();
            //英文字段名称和中文标题
            if (StringUtils.isNotBlank(exportHeader)) {
                String[] exportHeaderLines = exportHeader.split(",");
                // Header rows are written only for the names present in exportHeader: key gives
                // the camelCase row and title gives the title row. A value containing neither
                // writes data rows only.
                if (ArrayUtils.contains(exportHeaderLines, "key")) excelRows.add(Arrays.asList(englishHeaders));
                if (ArrayUtils.contains(exportHeaderLines, "title")) excelRows.add(Arrays.asList(chineseHeaders));
            } else {
                excelRows.add(Arrays.asList(englishHeaders));
                excelRows.add(Arrays.asList(chineseHeaders));
            }
            // 添加数据行
            for (Map<String, Object> rowData : queryResults) {
                List<Object> dataRow = new ArrayList<>();
                for (String header : tableHeaders) {
                    dataRow.add(rowData.get(header));
                }
                excelRows.add(dataRow);
            }
            // The sheet is named after displayName, falling back to the report id.
            ExcelUtilsV2.createExcelFile(outputFile.toFile(), displayName != null ? displayName : id, excelRows);
            logger.info("Successfully generated Excel file: {} with {} rows", outputFile, queryResults.size());
            return fileName;
        } catch (Exception e) {
            logger.error("Failed to generate report file for id: {}", id, e);
            throw new RuntimeException("Failed to generate report file: " + e.getMessage(), e);
        }
    }

    /**
     * Execute external methods for report data
     */
    public Map doExternalActions(Map params, String action, String reportFolder, String folder, String id, QueryWrapper<Map> queryWrapper) throws Exception {
        // Load table schema for these columns
        Map<String, Object> schemaConfig = ReportHelper.readAsReport(folder, id);
        String type = (String) query(schemaConfig, "/externalMethods/" + action + "/type");
        if (type == null) {
            throw new RuntimeException("Invalid action type: " + action);
        }
        if (type.equalsIgnoreCase("download")) {
            String downloadKey = doDownloadExternalActions(schemaConfig, params, action, reportFolder, folder, id, queryWrapper);
            Map<String, Object> map = new HashMap<>();
            map.put("downloadLink", "/api/report/download/" + downloadKey);
            map.put("id", downloadKey);
            map.put("action", action);
            map.put("type", type);
            return map;
        } else {
            throw new RuntimeException("Invalid action type: " + type);
        }
    }

    /**
     * Execute download external methods for report data
     */
    private String doDownloadExternalActions(Map schemaConfig, Map params, String action, String reportFolder, String folder, String id, QueryWrapper<Map> queryWrapper) {
        try {
            String tableName = (String) schemaConfig.get("table");
            String displayName = (String) schemaConfig.get("displayName");
            List<Map<String, Object>> schemas = (List<Map<String, Object>>) schemaConfig.get("schemas");
            if (tableName == null || schemas == null) {
                throw new RuntimeException("Invalid schema configuration: missing table or schemas");
            }
            // Filter out hidden schemas and sort by index to match template column order
            List<Map<String, Object>> visibleSchemas = schemas.stream()
                    .filter(schema -> !Boolean.TRUE.equals(schema.get("hidden")))
                    .sorted((a, b) -> { // 按 index 按顺序排序
                        Integer indexA = (Integer) a.get("index");
                        Integer indexB = (Integer) b.get("index");
                        // 如果任一索引为空，默认为高值（放在末尾）
                        if (indexA == null) indexA = Integer.MAX_VALUE;
                        if (indexB == null) indexB = Integer.MAX_VALUE;
                        return indexA.compareTo(indexB);
                    })
                    .collect(Collectors.toList());
            // Extract column information in the same order as template
            StringBuilder columns = new StringBuilder();
            for (Map<String, Object> schema : visibleSchemas) {
                columns.append(schema.get("key")).append(",");
            }
            columns.deleteCharAt(columns.length() - 1); // Remove the last comma
            String[] tableHeaders = visibleSchemas.stream()
                    .map(schema -> schema.get("key"))
                    .toArray(String[]::new);
            String[] englishHeaders = visibleSchemas.stream()
                    .map(schema -> snakeCaseToCamelCase((String) schema.get("key")))
                    .toArray(String[]::new);
            String[] chineseHeaders = visibleSchemas.stream()
                    .map(schema -> schema.get("title"))
                    .toArray(String[]::new);
            // Query database for all records that match the configured criteria
            List<Map<String, Object>> queryResults = new ArrayList<>();
            Object includeCriteria = query(schemaConfig, "/externalMethods/" + action + "/includeCriteria");
            // BooleanUtils.toBoolean accepts strings such as true, yes or on, ignoring case. A
            // missing value becomes an empty string and so reads as false.
            if (BooleanUtils.toBoolean(Objects.toString(includeCriteria, ""))) {
                Object criterias = query(schemaConfig, "/externalMethods/" + action + "/action/criterias");
                if (criterias instanceof Map<?, ?> criteriaMap) {
                    // Adds one AND group of equality tests, one per entry in criterias. Each value
                    // is compared as its string form, so a JSON number 1 is matched as "1".
                    queryWrapper.and(wrapper -> {
                        for (Map.Entry<String, Object> entry : ((Map<String, Object>) criteriaMap).entrySet()) {
                            String key = entry.getKey();
                            String value = MapUtils.getString(((Map<String, Object>) criteriaMap), key, "");
                            wrapper.eq(key, value);
                        }
                    });
                }

                Object allowExportAll = query(schemaConfig, "/externalMethods/" + action + "/allowExportAll");
                // 是否允许在没有查询条件的情况下导出
                boolean isValidExport = BooleanUtils.toBoolean(Objects.toString(allowExportAll, "")) || StringUtils.isNotBlank(queryWrapper.getSqlSegment());
                if (!isValidExport) {
                    throw new RuntimeException("Invalid criteria configuration: missing query parameter");
                }

                Object maxExportSize = query(schemaConfig, "/externalMethods/" + action + "/maxExportSize");
                // 设置最大导出行数
                int limit = Math.max(1, NumberUtils.toInt(Objects.toString(maxExportSize), 1000));
                List<Map<String, Object>> rows = baseMapper.selectByQueryWrapper(columns.toString(), tableName, queryWrapper, limit);
                queryResults.addAll(rows);
            } else {
                String criteria = (String) query(schemaConfig, "/externalMethods/" + action + "/action/criteria");
                if (StringUtils.isBlank(criteria)) {
                    throw new RuntimeException("Invalid criteria configuration: missing query parameter");
                }
                // criteria is a WHERE fragment written in the definition; the request params map
                // is passed alongside for any placeholders it contains.
                List<Map<String, Object>> rows = baseMapper.selectByConditions(columns.toString(), tableName, criteria, params);
                queryResults.addAll(rows);
            }
            // Generate Excel file
            String timestamp = String.valueOf(System.currentTimeMillis());
            String fileName = id + "_export_" + timestamp + ".xlsx";
            Path outputPath = Paths.get(reportFolder);
            if (!Files.exists(outputPath)) {
                Files.createDirectories(outputPath);
            }
            Path outputFile = outputPath.resolve(fileName);

            // 准备所有 Excel 数据
            List<Object> excelRows = new ArrayList<>();

            // 英文字段名称和中文标题
            excelRows.add(Arrays.asList(englishHeaders));
            excelRows.add(Arrays.asList(chineseHeaders));

            // 添加数据行
            for (Map<String, Object> rowData : queryResults) {
                List<Object> dataRow = new ArrayList<>();
                for (String header : tableHeaders) {
                    dataRow.add(rowData.get(header));
                }
                excelRows.add(dataRow);
            }

            ExcelUtilsV2.createExcelFile(outputFile.toFile(), displayName != null ? displayName : id, excelRows);
            logger.info("Successfully generated Excel file: {} with {} rows", outputFile, queryResults.size());
            return fileName;
        } catch (Exception e) {
            logger.error("Failed to generate report file for id: {}", id, e);
            throw new RuntimeException("Failed to generate report file: " + e.getMessage(), e);
        }
    }

    /**
     * Perform batch insert for all data with dynamic SQL
     */
    private int performBatchInsert(String tableName, List<Map<String, Object>> dataList, Map<String, String> excelToDbMapping) {
        // Build dynamic SQL based on available columns
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO ").append(tableName).append(" (");

        // Get the database column names from the mapping
        List<String> columns = new ArrayList<>(excelToDbMapping.values());
        insertSql.append(String.join(", ", columns));

        insertSql.append(") VALUES (");

        // Create placeholders for values
        List<String> valuePlaceholders = new ArrayList<>();
        for (String column : columns) {
            valuePlaceholders.add("#{item." + column + "}");
        }
        insertSql.append(String.join(", ", valuePlaceholders));
        insertSql.append(")");

        logger.info("Generated insert SQL: {}", insertSql.toString());
        logger.info("Data list size: {}", dataList.size());

        // Execute batch insert using custom mapper
        baseMapper.batchInsertBySql(insertSql.toString(), dataList);

        return dataList.size();
    }

    /**
     * Perform batch upsert (insert or update) for all data to handle duplicate key cases
     */
    private int performBatchUpsert(String tableName, String primaryKey, List<Map<String, Object>> dataList, Map<String, String> excelToDbMapping, List<String> readonlyColumns) {
        // Handle composite primary key (comma-separated)
        String[] primaryKeys = primaryKey.split(",");
        for (int i = 0; i < primaryKeys.length; i++) {
            primaryKeys[i] = primaryKeys[i].trim();
        }

        // Filter out records missing primary key values to avoid SQL binding errors
        List<Map<String, Object>> validDataList = new ArrayList<>();
        // A row is kept only when every key is present in rowMap, and rowMap keys are mapped
        // columns, so every key column also appears in the column list below.
        for (Map<String, Object> rowMap : dataList) {
            boolean hasAllPrimaryKeys = true;
            for (String pk : primaryKeys) {
                if (!rowMap.containsKey(pk) || rowMap.get(pk) == null) {
                    hasAllPrimaryKeys = false;
                    break;
                }
            }
            if (hasAllPrimaryKeys) {
                validDataList.add(rowMap);
            }
        }

        if (validDataList.isEmpty()) {
            logger.warn("No valid data rows with primary key values to upsert");
            return 0;
        }

        // Create a set of primary key columns for faster lookup
        Set<String> primaryKeySet = new HashSet<>(Arrays.asList(primaryKeys));

        // Build UPSERT SQL (INSERT ... ON CONFLICT ... DO UPDATE)
        StringBuilder upsertSql = new StringBuilder();
        upsertSql.append("INSERT INTO ").append(tableName).append(" (");

        // Get the database column names from the mapping
        List<String> columns = new ArrayList<>(excelToDbMapping.values());
        // Readonly key columns stay, because the conflict target needs them. For example, with key
        // id and readonly amount, columns id, name and amount become id and name.
        columns.removeIf(column -> readonlyColumns.contains(column) && !primaryKeySet.contains(column));
        upsertSql.append(String.join(", ", columns));

        upsertSql.append(") VALUES (");

        // Create placeholders for values
        List<String> valuePlaceholders = new ArrayList<>();
        for (String column : columns) {
            valuePlaceholders.add("#{item." + column + "}");
        }
        upsertSql.append(String.join(", ", valuePlaceholders));
        upsertSql.append(")");

        // Add UPSERT logic with composite primary key support
        upsertSql.append(" ON CONFLICT (");
        upsertSql.append(String.join(", ", primaryKeys));
        upsertSql.append(") DO UPDATE SET ");

        // Create update statement for non-primary key columns (skip readonly columns)
        List<String> updateClauses = new ArrayList<>();
        for (String column : columns) {
            // Only update non-primary key columns and skip readonly columns
            if (!primaryKeySet.contains(column) && !readonlyColumns.contains(column)) {
                // For example, with key id and column name this yields name = EXCLUDED.name, where
                // EXCLUDED refers to the values this statement tried to insert.
                updateClauses.add(column + " = EXCLUDED." + column);
            }
        }

        // Only add the update clause if there are non-primary key and non-readonly columns
        if (updateClauses.isEmpty()) {
            // If all columns are primary keys or readonly, new rows are inserted and existing ones left
            logger.warn("No fields to update in UPSERT (all fields are primary keys)");
            // Cuts the trailing text DO UPDATE SET and its space so the statement ends with ON
            // CONFLICT (id) DO NOTHING. New keys are inserted and rows already present are left
            // untouched.
            upsertSql.setLength(upsertSql.length() - "DO UPDATE SET ".length());
            upsertSql.append("DO NOTHING");
        } else {
            upsertSql.append(String.join(", ", updateClauses));
        }

        logger.info("Generated UPSERT SQL: {}", upsertSql.toString());
        logger.info("Valid data list size: {}", validDataList.size());

        // Execute batch upsert using custom mapper
        baseMapper.batchUpsertBySql(upsertSql.toString(), validDataList);

        return validDataList.size();
    }

    /**
     * Perform batch update for existing data using UPDATE statements
     */
    private int performBatchUpdate(String tableName, String primaryKey, List<Map<String, Object>> dataList,
                                    Map<String, String> excelToDbMapping, List<String> readonlyColumns) {
        // Handle composite primary key (comma-separated)
        String[] primaryKeys = primaryKey.split(",");
        for (int i = 0; i < primaryKeys.length; i++) {
            primaryKeys[i] = primaryKeys[i].trim();
        }
        // Filter out records missing primary key values to avoid SQL binding errors
        List<Map<String, Object>> validDataList = new ArrayList<>();
        for (Map<String, Object> rowMap : dataList) {
            boolean hasAllPrimaryKeys = true;
            for (String pk : primaryKeys) {
                if (!rowMap.containsKey(pk) || rowMap.get(pk) == null) {
                    hasAllPrimaryKeys = false;
                    break;
                }
            }
            if (hasAllPrimaryKeys) {
                validDataList.add(rowMap);
            }
        }
        if (validDataList.isEmpty()) {
            logger.warn("No valid data rows with primary key values to update");
            return 0;
        }
        // Create a set of primary key columns for faster lookup
        Set<String> primaryKeySet = new HashSet<>(Arrays.asList(primaryKeys));
        // Get the database column names from the mapping, without readonly non-key columns
        List<String> columns = new ArrayList<>(excelToDbMapping.values());
        columns.removeIf(column -> readonlyColumns.contains(column) && !primaryKeySet.contains(column));
        if (columns.isEmpty()) {
            logger.warn("No updatable fields found (all fields are primary keys or readonly)");
            return 0;
        }
        // Build UPDATE SQL
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("UPDATE ").append(tableName).append(" SET ");
        List<String> setClauses = new ArrayList<>();
        for (String column : columns) {
            setClauses.add(column + " = #{item." + column + "}");
        }
        updateSql.append(String.join(", ", setClauses));
        updateSql.append(" WHERE ");
        // Add primary key WHERE clause
        List<String> whereClauses = new ArrayList<>();
        for (String pk : primaryKeys) {
            whereClauses.add(pk + " = #{item." + pk + "}");
        }
        updateSql.append(String.join(" AND ", whereClauses));
        logger.info("Generated UPDATE SQL: {}", updateSql.toString());
        logger.info("Valid data list size: {}", validDataList.size());
        // Execute batch update using custom mapper
        baseMapper.batchUpdateBySql(updateSql.toString(), validDataList);
        return validDataList.size();
    }

    /**
     * Trims, lowercases, and puts an underscore before each uppercase letter after the first
     * character. For example, orderNo and OrderNo both become order_no, and URL becomes u_r_l.
     * Characters without case, such as CJK text, pass through unchanged, so such headers still
     * match titles unaltered. Null or blank input is returned as is.
     */
    private String camelCaseToSnakeCase(String camelCase) {
        if (camelCase == null || camelCase.trim().isEmpty()) {
            return camelCase;
        }
        StringBuilder result = new StringBuilder();
        String trimmed = camelCase.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isUpperCase(c) && i > 0) {
                result.append('_');
                result.append(Character.toLowerCase(c));
            } else {
                result.append(Character.toLowerCase(c));
            }
        }
        return result.toString();
    }

    /**
     * Trims, drops each underscore and uppercases the character after it, and lowercases every
     * other character. For example, order_no and ORDER_NO both become orderNo. A leading
     * underscore uppercases the first letter (_id becomes Id), repeated underscores act as one,
     * and a trailing underscore disappears.
     */
    private String snakeCaseToCamelCase(String snakeCase) {
        if (snakeCase == null || snakeCase.trim().isEmpty()) {
            return snakeCase;
        }

        StringBuilder result = new StringBuilder();
        String trimmed = snakeCase.trim();
        boolean capitalizeNext = false;

        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);

            if (c == '_') {
                // 遇到下划线，标记下一个字母需要大写
                capitalizeNext = true;
            } else {
                if (capitalizeNext) {
                    // 该字符需要大写
                    result.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                } else {
                    // 其他字符转为小写以确保驼峰命名规范
                    result.append(Character.toLowerCase(c));
                }
            }
        }

        return result.toString();
    }

    /**
     * Convert value based on its type and metadata
     */
    private Object convertValue(Object value, String type, Object defaultValue, List<Map<String, Object>> dropdownItems) {
        if (value == null || StringUtils.isBlank(value.toString())) {
            if (defaultValue != null && StringUtils.isNotBlank(defaultValue.toString())) {
                if (Utilities.equalsIgnoreCase(type, "string")) {
                    return defaultValue.toString();
                } else if (Utilities.equalsIgnoreCase(type, "decimal")) {
                    return new BigDecimal(getPercentStr(defaultValue));
                } else if (Utilities.equalsIgnoreCase(type, "integer")) {
                    // An integer default such as 5% becomes 5, while a default written as 5.0
                    // throws NumberFormatException.
                    return Integer.parseInt(getPercentStr(defaultValue));
                } else if (Utilities.equalsIgnoreCase(type, "double")) {
                    return Double.parseDouble(getPercentStr(defaultValue));
                }
            }
            return defaultValue;
        }

        if (Utilities.equalsIgnoreCase(type, "string")) {
            String val = (value instanceof String) ? ((String) value).trim() : value.toString().trim();
            // The input is non-blank here, so the trimmed text is returned. For example, a cell
            // reading Alice with surrounding spaces becomes Alice.
            return StringUtils.defaultIfBlank(val, Objects.toString(defaultValue, ""));
        } else if (Utilities.equalsIgnoreCase(type, "date")) {
            // Timestamp is checked before Date because Timestamp extends Date; both, and
            // LocalDate, are kept as they are for date columns.
            if (value instanceof Timestamp) {
                return value;
            } else if (value instanceof Date) {
                return value;
            } else if (value instanceof LocalDate) {
                return value;
            } else {
                // Try to parse string date
                return Utilities.parseDate(value.toString());
            }
        } else if (Utilities.equalsIgnoreCase(type, "datetime")) {
            if (value instanceof Timestamp) {
                return value;
            } else if (value instanceof Date) {
                // A java.util.Date from the sheet becomes a java.sql.Timestamp for datetime
                // columns, while a Timestamp or LocalDateTime passes unchanged.
                return new Timestamp(((Date) value).getTime());
            } else if (value instanceof LocalDateTime) {
                return value;
            } else {
                // Try to parse string date
                return Utilities.parseDateTime(value.toString());
            }
        } else if (Utilities.equalsIgnoreCase(type, "decimal")) {
            if (value instanceof BigDecimal) {
                return value;
            } else if (value instanceof Double) {
                // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 instead of its
                // long binary expansion. Text such as 12.5% becomes 12.5, with the percent sign
                // dropped and the number not divided by 100.
                return BigDecimal.valueOf((Double) value);
            } else {
                return new BigDecimal(getPercentStr(value));
            }
        } else if (Utilities.equalsIgnoreCase(type, "integer")) {
            if (value instanceof Integer) {
                return value;
            } else if (value instanceof Double) {
                // A Double cell is truncated toward zero, so 3.9 becomes 3. Text must be a plain
                // integer, since 3.0 as text throws NumberFormatException.
                return ((Double) value).intValue();
            } else {
                return Integer.parseInt(getPercentStr(value));
            }
        } else if (Utilities.equalsIgnoreCase(type, "double")) {
            if (value instanceof Double) {
                // A Double cell comes back as BigDecimal here, while text input is parsed into a
                // Double.
                return BigDecimal.valueOf((Double) value);
            } else {
                return Double.parseDouble(getPercentStr(value));
            }
        } else if (Utilities.equalsIgnoreCase(type, "dropdown")) {
            // Matches the cell text against each item's title, or its text when there is no title,
            // ignoring case, and returns that item's value. For example, items [{value: 1, text:
            // Open}] turn a cell reading open into 1. With no match, or an empty item list, the
            // original cell value is returned. dropdownItems must not be null.
            for (Map<String, Object> dropdownItem : dropdownItems) {
                String dropdownValue = Utilities.getMapString(dropdownItem, "value", "");
                String dropdownText = Utilities.getMapString(dropdownItem, "text", "");
                String dropdownTitle = Utilities.getMapString(dropdownItem, "title", dropdownText);
                if (Utilities.equalsIgnoreCase(dropdownTitle, value.toString())) {
                    value = dropdownValue;
                    break;
                }
            }
            return value;
        }

        return value;
    }

    /**
     * Removes one trailing percent sign and leaves the number unscaled. For example, 50% becomes
     * 50 and 5%% becomes 5%. Other text is returned unchanged.
     */
    private String getPercentStr(Object value) {
        String decimalStr = value.toString();
        // If it's a percentage string, remove the % sign
        if (decimalStr.endsWith("%")) {
            decimalStr = decimalStr.replaceAll("%$", "");
        }
        return decimalStr;
    }

    /**
     * Delete selected report data from database
     *
     * @param selectedData list of selected data that need to be deleted
     * @param folder     the report folder
     * @param id         the report ID
     */
    public int deleteReportData(List<Map> selectedData, String folder, String id) {
        // Unlike batchUpdate, a missing table or key, or a definition that cannot be read, returns
        // 0 instead of throwing. Only failures of the delete itself are rethrown.
        String tableName = null;
        String primaryKey = null;
        // Load table name from schema file
        try {
            Map<String, Object> reporter = ReportHelper.readAsReport(folder, id);
            tableName = (String) reporter.get("table");
            primaryKey = (String) reporter.get("primaryKey");
            if (tableName == null || tableName.trim().isEmpty()) {
                logger.error("table not found in schema file: {}", folder);
                return 0;
            }
            if (primaryKey == null || primaryKey.trim().isEmpty()) {
                logger.error("primaryKey not found in schema file: {}", folder);
                return 0;
            }
        } catch (Exception ex) {
            logger.error("Read {} File error. Error: {}", folder, ex.getMessage());
            return 0;
        }
        if (selectedData == null || selectedData.isEmpty()) {
            logger.warn("No data to delete");
            return 0;
        }
        try {
            // Handle composite primary key (comma-separated)
            String[] primaryKeys = primaryKey.split(",");
            for (int i = 0; i < primaryKeys.length; i++) {
                primaryKeys[i] = primaryKeys[i].trim();
            }
            // Build DELETE SQL with primary key WHERE clause
            StringBuilder deleteSql = new StringBuilder();
            // For example, primaryKey order_no, line gives DELETE FROM t WHERE order_no =
            // #{item.order_no} AND line = #{item.line}, and the statement runs once per key map.
            deleteSql.append("DELETE FROM ").append(tableName).append(" WHERE ");

            // Add primary key WHERE clause
            List<String> conditions = new ArrayList<>();
            for (String pk : primaryKeys) {
                conditions.add(pk + " = #{item." + pk + "}");
            }
            deleteSql.append(String.join(" AND ", conditions));

            logger.info("Generated DELETE SQL: {}", deleteSql.toString());
            logger.info("Deleting {} records", selectedData.size());

            // Prepare the data list for batch operation, extracting only the primary key values
            List<Map<String, Object>> primaryKeyData = new ArrayList<>();
            // Each selected item is reduced to its key columns, and an item with none of them is
            // skipped. The return value counts the key maps sent, not the rows the database
            // removed.
            for (Map<String, Object> data : selectedData) {
                Map<String, Object> pkData = new HashMap<>();
                for (String pk : primaryKeys) {
                    if (data.containsKey(pk)) {
                        pkData.put(pk, data.get(pk));
                    }
                }
                if (!pkData.isEmpty()) {
                    primaryKeyData.add(pkData);
                }
            }

            // Execute batch delete using custom mapper
            baseMapper.batchDeleteBySql(deleteSql.toString(), primaryKeyData);

            return primaryKeyData.size();
        } catch (Exception ex) {
            logger.error("Batch delete failed. Error: {}", ex.getMessage(), ex);
            throw ex;
        }

    }

    @Deprecated
    public int confirmSendReportData(List<Map> selectedData, String folder, String id) {
        try {
            // 加载表结构用于这些列
            Map<String, Object> schemaConfig = ReportHelper.readAsReport(folder, id);
            String tableName = (String) schemaConfig.get("table");
            String primaryKey = (String) schemaConfig.get("primaryKey");

            if (tableName == null || tableName.trim().isEmpty()) {
                logger.error("Table name not found in schema file: {}", schemaConfig);
                return 0;
            }

            if (primaryKey == null || primaryKey.trim().isEmpty()) {
                logger.error("Primary key not found in schema file: {}", schemaConfig);
                return 0;
            }

            if (selectedData == null || selectedData.isEmpty()) {
                logger.warn("No data selected for confirm send operation");
                return 0;
            }

            // Handle composite primary key (comma-separated)
            String[] primaryKeys = primaryKey.split(",");
            for (int i = 0; i < primaryKeys.length; i++) {
                primaryKeys[i] = primaryKeys[i].trim();
            }

            // Build update data list containing primary key values and status = 3
            List<Map<String, Object>> primaryKeyData = new ArrayList<>();
            for (Map selectedItem : selectedData) {
                Map<String, Object> pkData = new HashMap<>();
                boolean hasAllPrimaryKeys = true;
                
                // Extract primary key values
                for (String pk : primaryKeys) {
                    Object pkValue = selectedItem.get(pk);
                    if (pkValue == null) {
                        hasAllPrimaryKeys = false;
                        break;
                    }
                    pkData.put(pk, pkValue);
                }
                
                if (hasAllPrimaryKeys) {
                    pkData.put("status", 3); // Will set status = 3 in the SQL
                    primaryKeyData.add(pkData);
                }
            }

            if (primaryKeyData.isEmpty()) {
                logger.warn("No valid primary key data found for confirm send operation");
                return 0;
            }

            // Build UPDATE SQL: set status = 3 where primaryKey = value and status = 1
            StringBuilder updateSql = new StringBuilder();
            // For example, key id gives UPDATE t SET status = #{item.status} WHERE status = '1'
            // AND id = #{item.id}, so rows in any other status are left unchanged.
            updateSql.append("UPDATE ").append(tableName).append(" SET status = #{item.status} WHERE ");
            
            // Add primary key WHERE clause
            List<String> whereClauses = new ArrayList<>();
            whereClauses.add("status = '1'");
            for (String pk : primaryKeys) {
                whereClauses.add(pk + " = #{item." + pk + "}");
            }
            updateSql.append(String.join(" AND ", whereClauses));

            logger.info("Generated confirm send UPDATE SQL: {}", updateSql.toString());
            logger.info("Confirm send data list size: {}", primaryKeyData.size());

            // Execute batch update using custom mapper
            int updatedCount = baseMapper.batchUpdateBySql(updateSql.toString(), primaryKeyData);
            
            logger.info("Successfully confirmed send status for {} records in table: {}", updatedCount, tableName);

            return primaryKeyData.size();
        } catch (Exception e) {
            logger.error("Failed to confirm send report data for id: {}", id, e);
            throw new RuntimeException("Failed to confirm send report data: " + e.getMessage(), e);
        }
    }

    /**
     * Applies the update configured for body.action under externalMethods in the definition to the
     * rows in body.selected. The configuration must supply either updateSet, a raw SET fragment,
     * or both column and value, and also criteria. column and value must be JSON strings, since
     * they are cast to String. The criteria is joined with AND to the key match, so only selected
     * rows that also meet it change. Returns the number of selected rows sent with all key values.
     */
    public int confirmUpdateFieldData(String folder, String id, Map<String, Object> body) {
        try {
            List<Map<String, Object>> selectedData = Utilities.castListMap(body.get("selected"), String.class, Object.class);
            if (CollectionUtils.isEmpty(selectedData)) throw new RuntimeException("No data selected for deletion");
            String action = MapUtils.getString(body, "action");
            if (StringUtils.isBlank(action)) throw new RuntimeException("The condition [action] parameter cannot be empty.");
            Map<String, Object> schemaConfig = ReportHelper.readAsReport(folder, id);
            String tableName = (String) schemaConfig.get("table");
            String primaryKey = (String) schemaConfig.get("primaryKey");
            if (tableName == null || tableName.trim().isEmpty()) {
                logger.error("Table name not found in schema file: {}", schemaConfig);
                return 0;
            }
            if (primaryKey == null || primaryKey.trim().isEmpty()) {
                logger.error("Primary key not found in schema file: {}", schemaConfig);
                return 0;
            }
            String updateSet = (String) query(schemaConfig, "/externalMethods/" + action + "/updateSet");
            String column = (String) query(schemaConfig, "/externalMethods/" + action + "/column");
            String value = (String) query(schemaConfig, "/externalMethods/" + action + "/value");
            // The request is refused unless updateSet is given or both column and value are given;
            // a column without a value, or the reverse, with no updateSet, throws.
            if(StringUtils.isBlank(updateSet) && (StringUtils.isBlank(column) || StringUtils.isBlank(value))) {
                throw new RuntimeException("The condition [update] or [column, value] parameter cannot be empty.");
            }

            if (selectedData.isEmpty()) {
                logger.warn("No data selected for confirm send operation");
                return 0;
            }

            // Handle composite primary key (comma-separated)
            String[] primaryKeys = primaryKey.split(",");
            for (int i = 0; i < primaryKeys.length; i++) {
                primaryKeys[i] = primaryKeys[i].trim();
            }

            // Build update data list containing primary key values and the configured column value
            List<Map<String, Object>> primaryKeyData = new ArrayList<>();
            for (Map<String, Object> selectedItem : selectedData) {
                Map<String, Object> pkData = new HashMap<>();
                boolean hasAllPrimaryKeys = true;

                // Extract primary key values
                for (String pk : primaryKeys) {
                    Object pkValue = selectedItem.get(pk);
                    if (pkValue == null) {
                        hasAllPrimaryKeys = false;
                        break;
                    }
                    pkData.put(pk, pkValue);
                }

                if (hasAllPrimaryKeys) {
                    primaryKeyData.add(pkData);
                }
                // The configured value is bound as the parameter item.column, while the column
                // name itself goes into the SQL text.
                if(StringUtils.isNotBlank(column) && StringUtils.isNotBlank(value)) {
                    pkData.put("column", value);
                }
            }

            if (primaryKeyData.isEmpty()) {
                logger.warn("No valid primary key data found for confirm send operation");
                return 0;
            }

            // Build UPDATE SQL from the configured column/value and updateSet, restricted by criteria and primary keys
            StringBuilder updateSql = new StringBuilder();
            // For example, column status, value 2, no updateSet, criteria status = '1' and key id
            // give UPDATE t SET status = #{item.column}  WHERE status = '1' AND id = #{item.id}.
            // With updateSet as well, it follows after a comma.
            updateSql.append("UPDATE ").append(tableName).append(" SET ");
            if(StringUtils.isNotBlank(column) && StringUtils.isNotBlank(value)) {
                updateSql.append(column).append(" = #{item.column} ");
            }
            if(StringUtils.isNotBlank(updateSet)) {
                if(StringUtils.isNotBlank(column) && StringUtils.isNotBlank(value)) {
                    updateSql.append(", ");
                }
                updateSql.append(updateSet);
            }
            updateSql.append(" WHERE ");

            // Add criteria and primary key WHERE clause
            List<String> whereClauses = new ArrayList<>();
            String criteria = (String) query(schemaConfig, "/externalMethods/" + action + "/action/criteria");
            // Only a null criteria is refused; the definition must provide it, since it becomes
            // the first condition of the WHERE clause.
            if (criteria == null) {
                throw new RuntimeException("Invalid criteria configuration: missing query parameter");
            }
            whereClauses.add(criteria);
            for (String pk : primaryKeys) {
                whereClauses.add(pk + " = #{item." + pk + "}");
            }
            updateSql.append(String.join(" AND ", whereClauses));

            logger.info("Generated confirm update field SQL: {}", updateSql.toString());
            logger.info("Confirm update field data list size: {}", primaryKeyData.size());

            // Execute batch update using custom mapper
            int updatedCount = baseMapper.batchUpdateBySql(updateSql.toString(), primaryKeyData);

            logger.info("Successfully confirmed update field for {} records in table: {}", updatedCount, tableName);

            return primaryKeyData.size();
        } catch (Exception e) {
            logger.error("Failed to confirm update field data for id: {}", id, e);
            throw new RuntimeException("Failed to confirm update field data: " + e.getMessage(), e);
        }
    }

    /**
     * Updates rows sent by the caller, setting exactly the columns named in updateColumns and
     * matching on the definition's primary key. Each row keeps only the entries whose key is a
     * schema key, converted by that schema's type with no default and no dropdown items, so
     * dropdown values pass through unchanged. Rows missing any key value are dropped. Every name
     * in updateColumns must be present in the rows, since each becomes a #{item.name} placeholder.
     * updateColumns must not be null. Returns the number of rows sent.
     */
    public int updateReportData(List<Map<String, Object>> dataList, String folder, String id, List<String> updateColumns) {
        try {
            // 加载表结构用于这些列
            Map<String, Object> schemaConfig = ReportHelper.readAsReport(folder, id);
            String tableName = MapUtils.getString(schemaConfig, "table");
            String primaryKey = MapUtils.getString(schemaConfig, "primaryKey");
            List<Map<String, Object>> schemas = Utilities.castListMap(schemaConfig.get("schemas"), String.class, Object.class);

            if (StringUtils.isBlank(tableName)) {
                logger.error("Table name not found in schema file: {}", schemaConfig);
                return 0;
            }

            if (StringUtils.isBlank(primaryKey)) {
                logger.error("Primary key not found in schema file: {}", schemaConfig);
                return 0;
            }

            if (CollectionUtils.isEmpty(schemas)) {
                logger.warn("The schema is empty.");
                return 0;
            }

            if (CollectionUtils.isEmpty(dataList)) {
                logger.warn("No data selected for confirm send operation");
                return 0;
            }

            // Maps each schema key to its type, defaulting to string. If a key repeats, the first
            // schema's type wins.
            Map<String, String> dbFields = schemas.stream().collect(Collectors.toMap(schema -> MapUtils.getString(schema, "key"), schema -> MapUtils.getString(schema, "type", "string"), (key1, value) -> key1));
            // Handle composite primary key (comma-separated)
            String[] primaryKeys = primaryKey.split(",");
            for (int i = 0; i < primaryKeys.length; i++) {
                primaryKeys[i] = primaryKeys[i].trim();
            }
            // Filter out records missing primary key values to avoid SQL binding errors
            List<Map<String, Object>> validDataList = new ArrayList<>();
            for (Map<String, Object> rowMap : dataList) {
                boolean hasAllPrimaryKeys = true;
                for (String pk : primaryKeys) {
                    if (!rowMap.containsKey(pk) || rowMap.get(pk) == null) {
                        hasAllPrimaryKeys = false;
                        break;
                    }
                }
                if (hasAllPrimaryKeys) {
                    Map<String, Object> entryMap = new HashMap<>();
                    for (Map.Entry<String, Object> entry: rowMap.entrySet()) {
                        if(Objects.nonNull(entry) && dbFields.containsKey(entry.getKey())) {
                            String key = entry.getKey();
                            // Entries that convert to null are dropped from the row sent to the
                            // database.
                            Object converted = convertValue(entry.getValue(), dbFields.get(key), null, new ArrayList<>());
                            if(converted != null)
                                entryMap.put(key, converted);
                        }
                    }
                    validDataList.add(entryMap);
                }
            }

            if (validDataList.isEmpty()) {
                logger.warn("No valid data rows with primary key values to update");
                return 0;
            }

            if (updateColumns.isEmpty()) {
                logger.warn("No updatable fields found (all fields are primary keys or readonly)");
                return 0;
            }

            // Build UPDATE SQL
            StringBuilder updateSql = new StringBuilder();
            updateSql.append("UPDATE ").append(tableName).append(" SET ");
            List<String> setClauses = new ArrayList<>();
            for (String column : updateColumns) {
                setClauses.add(column + " = #{item." + column + "}");
            }
            updateSql.append(String.join(", ", setClauses));
            updateSql.append(" WHERE ");
            // Add primary key WHERE clause
            List<String> whereClauses = new ArrayList<>();
            for (String pk : primaryKeys) {
                whereClauses.add(pk + " = #{item." + pk + "}");
            }
            updateSql.append(String.join(" AND ", whereClauses));
            logger.info("Generated UPDATE SQL: {}", updateSql.toString());
            logger.info("Valid data list size: {}", validDataList.size());

            // Execute batch update using custom mapper
            int updatedCount = baseMapper.batchUpdateBySql(updateSql.toString(), validDataList);

            logger.info("Successfully update report data for {} records in table: {}", updatedCount, tableName);
            return validDataList.size();
        } catch (Exception e) {
            logger.error("Failed to update report data for id: {}", id, e);
            throw new RuntimeException("Failed to update report data: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Object query(Map<String, Object> map, String xpath) {
        String[] parts = xpath.split("/");
        Object current = map;
        for (String part : parts) {
            if (part.isEmpty()) {
                continue; // 跳过空的路径部分
            }
            if (current instanceof Map) {
                current = ((Map<String, Object>) current).get(part);
            } else if (current instanceof List) {
                try {
                    int index = Integer.parseInt(part);
                    current = ((List<Object>) current).get(index);
                } catch (NumberFormatException e) {
                    throw new RuntimeException("Invalid index for list: " + part);
                }
            } else {
                throw new RuntimeException("Cannot traverse into " + current.getClass());
            }
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * params.key names a top-level entry of the definition, and that entry's sql runs with the
     * caller's wrapper plus the group-by, order-by and limit fragments taken from params, each
     * defaulting to empty. A missing or empty entry returns an empty list without querying. The
     * full result is logged at info level.
     */
    public List<Map<String, Object>> selectByCustomQueryWrapper(String folder, String id, Map<String, Object> params, QueryWrapper<Map> queryWrapper) throws Exception {
        List<Map<String, Object>> dataList = new ArrayList<>();
        String key = MapUtils.getString(params, "key");
        String groupBySql = MapUtils.getString(params, "groupBySql", "");
        String orderBySql = MapUtils.getString(params, "orderBySql", "");
        String limitSql = MapUtils.getString(params, "limitSql", "");
        // Load table schema for these columns
        Map<String, Object> reporter = ReportHelper.readAsReport(folder, id);
        Map<String, Object> keyObj = Utilities.castMap(reporter.get(key), String.class, Object.class);
        if(MapUtils.isEmpty(keyObj)) {
            return dataList;
        }
        String sql = MapUtils.getString(keyObj, "sql");
        dataList = baseMapper.selectByCustomQueryWrapper(sql, queryWrapper, groupBySql, orderBySql, limitSql);
        logger.info("selectByCustomQueryWrapper dataList {}", dataList);
        return dataList;
    }

    /**
     * Calls a database function through SELECT * FROM name(...), with one placeholder per
     * configured parameter; the jdbcType defaults to VARCHAR. For example, name calc and params
     * [{name: start}, {name: end, type: DATE}] give SELECT * FROM calc (#{params.start,
     * jdbcType=VARCHAR}, #{params.end, jdbcType=DATE}). The placeholders read values from the
     * params map passed alongside. Errors while reading the definition propagate, while errors
     * from the call are logged and yield an empty map.
     */
    public Map<String, Object> execCallProcedureMap(String folder, String id, Map<String, Object> params) throws Exception {
        Map<String, Object> dataMap = new HashMap<>();
        String key = MapUtils.getString(params, "key");
        // Load table schema for these columns
        Map<String, Object> reporter = ReportHelper.readAsReport(folder, id);
        // params.key selects a top-level entry of the definition, which must hold a procedure
        // object with name and params; a missing or empty entry returns an empty map.
        Map<String, Object> keyObj = Utilities.castMap(reporter.get(key), String.class, Object.class);
        if(MapUtils.isEmpty(keyObj)) {
            return dataMap;
        }
        Map<String, Object> procedureObj = Utilities.castMap(keyObj.get("procedure"), String.class, Object.class);

        String procedureName = MapUtils.getString(procedureObj, "name");
        List<Map<String, Object>> procedureParams = Utilities.castListMap(procedureObj.get("params"), String.class, Object.class);
        StringBuilder procedureSql = new StringBuilder();
        procedureSql.append("SELECT * FROM ").append(procedureName).append(" (");
        List<String> paramPlaceholders = new ArrayList<>();
        for(Map<String, Object> paramObj: procedureParams) {
            String column = MapUtils.getString(paramObj, "name");
            String type = MapUtils.getString(paramObj, "type", "VARCHAR");
            paramPlaceholders.add("#{params." + column + ", jdbcType=" + type + "}");
        }
        procedureSql.append(String.join(", ", paramPlaceholders)).append(") ");
        logger.info("execProcedureDate procedureSql {}, params {}.", procedureSql, params);
        try {
            // A failure here leaves dataMap as the empty map created at the start, so callers
            // cannot tell a failed call from an empty result.
            dataMap = baseMapper.selectFunction(procedureSql.toString(), params);
            logger.info("execProcedureDate dataMap {}", dataMap);
        } catch (Exception e) {
            logger.error("execProcedureDate error.", e);
        }
        return dataMap;
    }

}
