/*
 * Reads the first sheet of an .xls or .xlsx workbook into lists of strings or header-keyed maps,
 * and writes new .xlsx files from a header array or from row objects. Every reader opens the file
 * through getWorkBook, takes sheet 0 and turns each cell into text with getCellValue, which sends
 * formula cells to handleFormulaCell. Rows whose every cell yields blank text are dropped through
 * isRowEmpty. The map readers treat the first iterated row as the header, and
 * convertHeaderIndexMap lets callers rename those columns. The date and number formatters are
 * static fields used by every call.
 */
package org.zaldaria.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Row.MissingCellPolicy;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.zaldaria.common.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utility for excel file
 *
 */
public class ExcelUtils {

    private static final Logger log = LoggerFactory.getLogger(ExcelUtils.class);

    private static final String EXT_XLSX = "xlsx";
    private static final String EXT_XLS = "xls";

    /**
     * Formats date-styled numeric cells as year-month-day and 24-hour time, using the JVM default
     * time zone.
     */
    private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Keeps at most eight decimals and drops trailing zeros, so 3.0 becomes "3", 0.125 stays
     * "0.125" and 1.123456789 rounds to "1.12345679".
     */
    private static final ThreadLocal<DecimalFormat> df = ThreadLocal.withInitial(() -> new DecimalFormat("0.########"));
    /**
     * Applies the cell's own format string; used for percentage cells, so 0.25 styled "0%" reads
     * as "25%" rather than "0.25".
     */
    private static final ThreadLocal<DataFormatter> formatter = ThreadLocal.withInitial(DataFormatter::new);

    /**
     * The extension is only checked to be present, not compared with xls or xlsx; WorkbookFactory
     * picks the format from the file content. The caller owns the returned workbook and must close
     * it, which the readers here do with try-with-resources.
     */
    public static Workbook getWorkBook(File file) throws Exception {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("File is null or does not exist.");
        }

        String fileName = file.getName();
        if (StringUtils.isBlank(fileName)) {
            throw new IllegalArgumentException("File name is invalid.");
        }

        String ext = StringUtils.substringAfterLast(fileName, Constants.DOT);
        if (StringUtils.isBlank(ext)) {
            throw new IllegalArgumentException("File extension is missing.");
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            return WorkbookFactory.create(fis);
        } catch (IOException e) {
            // Only I/O failures are rewrapped with the file path; other exceptions from
            // WorkbookFactory propagate as they are.
            throw new IOException("Failed to read the Excel file: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Read excel file content as a list of string
     *
     * @param file
     * @return
     */
    public static List<List<String>> readExcelContentFile(File file) throws Exception {
        // Defaults to dropping the first row as a header.
        return readExcelContentFile(file, true);
    }

    /**
     * Read excel file content as a list of string
     *
     * @param file
     * @return
     */
    public static List<List<String>> readExcelContentFile(File file, boolean skipHeader) throws Exception {
        // Any failure, including from getWorkBook, is logged with its cause and rethrown as a
        // plain Exception carrying only the message, so the stack trace of the cause appears only
        // in the log.
        List<List<String>> data = new ArrayList<>();

        try (Workbook workbook = getWorkBook(file)) {
            List<List<String>> sheetData = readExcelContentData(workbook, skipHeader);
            data.addAll(sheetData);
        } catch (Exception e) {
            log.error(String.format("Failed to read the excel file, %s.", file.getAbsolutePath()), e);
            throw new Exception(String.format("Failed to read the excel file, %s.", file.getAbsolutePath()));
        }
        return data;
    }

    /**
     * Read excel file content based as a list of string
     *
     * @param workbook
     * @return
     */
    public static List<List<String>> readExcelContentData(Workbook workbook, boolean skipHeader) throws Exception {
        // Only sheet 0 is read; later sheets are ignored. The workbook is not closed here, since
        // the caller owns it. HSSF sheets come from .xls files and XSSF sheets from .xlsx; any
        // other Sheet implementation is rejected.
        int sheets = workbook.getNumberOfSheets();
        if (sheets <= 0) {
            throw new Exception("Unable to find any sheet in the excel file.");
        }

        // validation: ensure the first sheet exists
        Sheet sheet = workbook.getSheetAt(0);
        if (sheet == null) {
            throw new Exception("Unable to find the first sheet in the excel file.");
        }

        // read the data from the first sheet
        if (sheet instanceof HSSFSheet) {
            return readExcelContentBySheet((HSSFSheet) sheet, skipHeader);
        } else if (sheet instanceof XSSFSheet) {
            return readExcelContentBySheetx((XSSFSheet) sheet, skipHeader);
        } else {
            throw new Exception("Invalid Excel format.");
        }
    }

    /**
     * The column count is fixed once, from getLastCellNum of the first non-empty row (one past its
     * last cell index), even when that row is the skipped header. Shorter rows are padded with ""
     * because a missing cell gives null and getCellValue maps null to ""; cells beyond that count
     * are dropped. Example: a header in A to C gives cellNum 3, so a data row with a value in D
     * yields only its first three cells.
     */
    public static List<List<String>> readExcelContentBySheet(HSSFSheet sheet, boolean skipHeader) {
        List<List<String>> lineData = new ArrayList<>();
        // A negative value means the sheet has no rows; otherwise it is the zero-based index of
        // the last row, so the loop runs to it inclusively.
        int rowNum = sheet.getLastRowNum();
        if (rowNum < 0) {
            log.info("Sheet is empty, no data to read.");
            return lineData;
        }
        log.info("Reading sheet with {} rows", rowNum);
        int cellNum = 0;

        for (int i = 0; i <= rowNum; i++) {
            Row row = sheet.getRow(i);
            if (isRowEmpty(row)) {
                // skip empty rows
                continue;
            }

            if (cellNum == 0) {
                cellNum = row.getLastCellNum();
            }

            // Only physical row 0 counts as the header; if row 0 is empty and the header sits in
            // row 1, that header is returned as data.
            if (i == 0 && skipHeader) {
                continue; // skip header row
            }

            List<String> colData = new ArrayList<>();

            for (int j = 0; j < cellNum; j++) {
                Cell cell = row.getCell(j);
                colData.add(getCellValue(cell));
            }

            lineData.add(colData);
        }

        return lineData;
    }

    /**
     * Same logic as readExcelContentBySheet for .xlsx sheets; the two must be changed together to
     * keep results identical across formats.
     */
    public static List<List<String>> readExcelContentBySheetx(XSSFSheet sheet, boolean skipHeader) {
        List<List<String>> lineData = new ArrayList<>();
        int rowNum = sheet.getLastRowNum();
        if (rowNum < 0) {
            log.info("Sheet is empty, no data to read.");
            return lineData;
        }
        log.info("Reading sheet with {} rows", rowNum);
        int cellNum = 0;

        for (int i = 0; i <= rowNum; i++) {
            Row row = sheet.getRow(i);
            if (isRowEmpty(row)) {
                // skip empty rows
                continue;
            }

            if (cellNum == 0) {
                cellNum = row.getLastCellNum();
            }

            if (i == 0 && skipHeader) {
                continue; // skip header row
            }

            List<String> colData = new ArrayList<>();

            for (int j = 0; j < cellNum; j++) {
                Cell cell = row.getCell(j);
                colData.add(getCellValue(cell));
            }

            lineData.add(colData);
        }

        return lineData;
    }

    /**
     * Read excel file content as a list of map
     *
     * @param file
     * @return
     */
    public static List<Map<String, String>> readExcelContentMapFile(File file) throws Exception {
        // Repeats the sheet checks of readExcelContentData but accepts any sheet type, because
        // parseExcelToMapList works through the Sheet interface.
        List<Map<String, String>> data = new ArrayList<>();

        try (Workbook workbook = getWorkBook(file)) {
            int sheets = workbook.getNumberOfSheets();
            if (sheets <= 0) {
                throw new Exception("Unable to find any sheet in the excel file.");
            }

            // validation: ensure the first sheet exists
            Sheet sheet = workbook.getSheetAt(0);
            if (sheet == null) {
                throw new Exception("Unable to find the first sheet in the excel file.");
            }

            // read the data from the first sheet
            data = parseExcelToMapList(sheet);
        } catch (Exception e) {
            log.error(String.format("Failed to read the excel file, %s.", file.getAbsolutePath()), e);
            throw new Exception(String.format("Failed to read the excel file, %s.", file.getAbsolutePath()));
        }

        return data;
    }

    /**
     * Parse excels to map list
     *
     * @param sheet
     * @return
     */
    public static List<Map<String, String>> parseExcelToMapList(Sheet sheet) {
        // The header is the first row the iterator returns, which is the first physically present
        // row, not necessarily row 0, and it is not checked with isRowEmpty. Example: header cells
        // "Name", "" and "Age" give {Name=0, Age=2}, so a data row "Ann", "x", 30 becomes
        // {Name=Ann, Age=30}. A blank first row gives an empty header map, and every data row then
        // becomes an empty map.
        List<Map<String, String>> result = new ArrayList<>();

        Iterator<Row> rowIterator = sheet.iterator();
        if (!rowIterator.hasNext()) {
            return result;
        }

        Row headerRow = rowIterator.next();
        Map<String, Integer> headerMap = getHeaderIndexMap(headerRow);

        while (rowIterator.hasNext()) {
            Row dataRow = rowIterator.next();
            if (isRowEmpty(dataRow)) {
                continue;
            }

            Map<String, String> rowMap = new LinkedHashMap<>();
            for (Entry<String, Integer> entry : headerMap.entrySet()) {
                String headerName = entry.getKey();
                int colIndex = entry.getValue();
                // Missing cells are created as blank so they read as "" instead of null.
                Cell cell = dataRow.getCell(colIndex, MissingCellPolicy.CREATE_NULL_AS_BLANK);
                String cellValue = getCellValue(cell);
                rowMap.put(headerName, cellValue);
            }
            result.add(rowMap);
        }
        return result;
    }

    /**
     * Read excel file content row by row as maps keyed by the mapped column names
     *
     * @param file
     * @param columnMap
     * @param rowConsumer
     */
    public static void readExcelContentMap(File file, Map<String, Object> columnMap, Consumer<Map<String, Object>> rowConsumer) throws Exception {
        // Rows are handed to the consumer one at a time instead of being collected. An exception
        // thrown by the consumer is caught like any read failure, logged and rethrown, while rows
        // already delivered stay delivered.
        try (Workbook workbook = getWorkBook(file)) {
            int sheets = workbook.getNumberOfSheets();
            if (sheets <= 0) {
                throw new Exception("Unable to find any sheet in the excel file.");
            }

            // validation: ensure the first sheet exists
            Sheet sheet = workbook.getSheetAt(0);
            if (sheet == null) {
                throw new Exception("Unable to find the first sheet in the excel file.");
            }

            // read the data from the first sheet
            parseExcelToMapList(sheet, columnMap, rowConsumer);
        } catch (Exception e) {
            log.error(String.format("Failed to read the excel file, %s.", file.getAbsolutePath()), e);
            throw new Exception(String.format("Failed to read the excel file, %s.", file.getAbsolutePath()));
        }
    }

    /**
     * Parse excels to map list
     *
     * @param sheet
     * @param columnMap
     */
    public static void parseExcelToMapList(Sheet sheet,
                                           Map<String, Object> columnMap,
                                           Consumer<Map<String, Object>> rowConsumer) {
        // Each value of columnMap must be a String holding the sheet header text, and each key
        // becomes an output key, so output order follows columnMap's iteration order. Example:
        // columnMap {name="Full Name", dept="Department"} on a sheet with only "Full Name" in
        // column A yields {name=Ann, dept=Constants.NONE} for a row starting with Ann.
        Iterator<Row> rowIterator = sheet.iterator();
        if (!rowIterator.hasNext()) {
            return;
        }

        Row headerRow = rowIterator.next();
        Map<String, Integer> headerMap = getHeaderIndexMap(headerRow);
        headerMap = convertHeaderIndexMap(headerMap, columnMap);

        while (rowIterator.hasNext()) {
            Row dataRow = rowIterator.next();
            if (isRowEmpty(dataRow)) {
                continue;
            }

            Map<String, Object> rowMap = new LinkedHashMap<>();
            for (Entry<String, Integer> entry : headerMap.entrySet()) {
                String headerName = entry.getKey();
                int colIndex = entry.getValue();
                String cellValue = Constants.NONE;
                // An index of -1 marks a requested header absent from the sheet; no cell is read
                // and Constants.NONE is kept.
                if (colIndex > -1) {
                    Cell cell = dataRow.getCell(colIndex, MissingCellPolicy.CREATE_NULL_AS_BLANK);
                    cellValue = getCellValue(cell);
                }
                rowMap.put(headerName, cellValue);
            }

            rowConsumer.accept(rowMap);
        }
    }

    /**
     * Read excel file content row by row as maps keyed by column index
     *
     * @param file
     * @param rowConsumer
     */
    public static void readExcelContentMap(File file, Consumer<Map<String, Object>> rowConsumer) throws Exception {
        // No row is treated as a header here; the first row is delivered to the consumer like
        // every other non-empty row.
        try (Workbook workbook = getWorkBook(file)) {
            int sheets = workbook.getNumberOfSheets();
            if (sheets <= 0) {
                throw new Exception("Unable to find any sheet in the excel file.");
            }

            // validation: ensure the first sheet exists
            Sheet sheet = workbook.getSheetAt(0);
            if (sheet == null) {
                throw new Exception("Unable to find the first sheet in the excel file.");
            }

            // read the data from the first sheet
            parseExcelToMapList(sheet, rowConsumer);
        } catch (Exception e) {
            log.error(String.format("Failed to read the excel file, %s.", file.getAbsolutePath()), e);
            throw new Exception(String.format("Failed to read the excel file, %s.", file.getAbsolutePath()));
        }
    }

    /**
     * Parse excels to map list
     *
     * @param sheet
     * @param rowConsumer
     */
    public static void parseExcelToMapList(Sheet sheet,
                                           Consumer<Map<String, Object>> rowConsumer) {
        // Keys are the column indexes as strings, and each row's width comes from its own
        // getLastCellNum, so rows can differ in key count. Example: a row with values only in A
        // and C yields {"0"=a, "1"="", "2"=c}.
        Iterator<Row> rowIterator = sheet.iterator();
        if (!rowIterator.hasNext()) {
            return;
        }

        while (rowIterator.hasNext()) {
            Row dataRow = rowIterator.next();
            if (isRowEmpty(dataRow)) {
                continue;
            }

            Map<String, Object> rowMap = new LinkedHashMap<>();
            String cellValue;
            int numColumns = dataRow.getLastCellNum();
            for (int colIndex = 0; colIndex < numColumns; colIndex++) {
                Cell cell = dataRow.getCell(colIndex, MissingCellPolicy.CREATE_NULL_AS_BLANK);
                cellValue = getCellValue(cell);
                rowMap.put(String.valueOf(colIndex), cellValue);
            }

            rowConsumer.accept(rowMap);
        }
    }

    /**
     * Get header row index map
     *
     * @param headerRow
     */
    public static Map<String, Integer> getHeaderIndexMap(Row headerRow) {
        // Iterating a row visits only defined cells, so the stored index is the real column
        // position. Blank headers are skipped. Header text is trimmed by getCellValue, so " Name "
        // and "Name" collide; with duplicate text the rightmost column wins and the earlier column
        // is never read.
        Map<String, Integer> headerMap = new LinkedHashMap<>();
        for (Cell cell : headerRow) {
            String headerValue = getCellValue(cell);
            if (StringUtils.isNotBlank(headerValue)) {
                headerMap.put(headerValue, cell.getColumnIndex());
            }
        }
        return headerMap;
    }

    /**
     * Convert header row index map
     *
     * @param headerMap
     */
    public static Map<String, Integer> convertHeaderIndexMap(Map<String, Integer> headerMap, Map<String, Object> columnMap) {
        // Matching is exact and case-sensitive on the trimmed header text; getIntValue returns -1
        // when the header is absent, which parseExcelToMapList reads as "no such column".
        Map<String, Integer> convertHeaderMap = new LinkedHashMap<>();

        String headerName;
        int index;
        for (Entry<String, Object> entry : columnMap.entrySet()) {
            headerName = (String) entry.getValue();
            index = MapUtils.getIntValue(headerMap, headerName, -1);
            convertHeaderMap.put(entry.getKey(), index);
        }

        return convertHeaderMap;
    }

    /**
     * Check if a row is empty
     *
     * @param row
     */
    public static boolean isRowEmpty(Row row) {
        // A row is empty when every cell up to getLastCellNum gives blank text after trimming, so
        // cells holding only spaces, or formulas that evaluate to empty text, count as empty. A
        // row with no cells reports -1 from getLastCellNum, the loop does not run and true is
        // returned. Formula cells are evaluated here and again when the row is read.
        if (Objects.isNull(row)) {
            return true;
        }

        for (int cellNum = 0; cellNum < row.getLastCellNum(); cellNum++) {
            Cell cell = row.getCell(cellNum, MissingCellPolicy.CREATE_NULL_AS_BLANK);
            String cellValue = getCellValue(cell);
            if (StringUtils.isNotBlank(cellValue)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get cell value
     *
     * @param cell
     */
    public static String getCellValue(Cell cell) {
        // Never returns null: null, blank and error cells give "". On any exception the failure is
        // logged and whatever value held is trimmed and returned, usually "". The percentage test
        // runs before the date test so a percent-styled number is not treated as a date. Example:
        // 1234567.5 in a plain style gives "1234567.5" with no separators.
        if (Objects.isNull(cell)) {
            return "";
        }

        String value = "";
        try {
            // Set on each call; it guarantees no thousands separators in plain numbers.
            df.get().setGroupingUsed(false);
            switch (cell.getCellType()) {
                case NUMERIC:
                    String formatStr = cell.getCellStyle().getDataFormatString();
                    if (StringUtils.contains(formatStr, "%")) { // handling exceptions for percentage format
                        value = formatter.get().formatCellValue(cell);
                    } else if (DateUtil.isCellDateFormatted(cell)) {
                        value = sdf.get().format(DateUtil.getJavaDate(cell.getNumericCellValue()));
                    } else {
                        value = df.get().format(cell.getNumericCellValue());
                    }
                    break;
                case STRING:
                    value = cell.getStringCellValue().trim();
                    break;
                case BOOLEAN:
                    value = String.valueOf(cell.getBooleanCellValue());
                    break;
                case FORMULA:
                    value = handleFormulaCell(cell);
                    break;
                default:
                    value = "";
            }
        } catch (Exception e) {
            log.error("Failed to read the excel cell value.", e);
        }

        return StringUtils.trim(value);
    }

    /**
     * Handle formula cell
     *
     * @param cell
     */
    public static String handleFormulaCell(Cell cell) {
        // A new evaluator is created per call, which recomputes the formula against the current
        // workbook. Numeric results are formatted from the evaluated value with the same percent,
        // date and plain rules as getCellValue; string results are trimmed. Boolean and error results,
        // and any evaluation failure, give "".
        try {
            FormulaEvaluator evaluator = cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
            CellValue cellValue = evaluator.evaluate(cell);
            switch (cellValue.getCellType()) {
                case NUMERIC:
                    String formatStr = cell.getCellStyle().getDataFormatString();
                    if (StringUtils.contains(formatStr, "%")) {
                        return formatter.get().formatCellValue(cell, evaluator);
                    } else if (DateUtil.isCellDateFormatted(cell)) {
                        return sdf.get().format(DateUtil.getJavaDate(cellValue.getNumberValue()));
                    } else {
                        return df.get().format(cellValue.getNumberValue());
                    }
                case STRING:
                    return cellValue.getStringValue().trim();
                default:
                    return "";
            }
        } catch (Exception e) {
            log.error("Unable to parse excel formula.", e);
            return "";
        }
    }

    /**
     * Generate template file
     *
     * @param templateFile
     * @param sheetName
     * @param headers
     * @param columnWidth
     */
    public static void createEmptyExcelFile(File templateFile, String sheetName, String[] headers, int columnWidth) {
        // Headers are trimmed and null or blank entries removed, and the remaining ones shift left
        // with no gaps: "Id", null, " Name " puts "Id" in A and "Name" in B. An existing file at
        // templateFile is overwritten. Any failure, including the write, is wrapped in a
        // RuntimeException naming the path.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);

            int defaultColumnWidth = sheet.getDefaultColumnWidth();
            log.info("Create excel file column width {}", defaultColumnWidth);

            List<String> list = Arrays.stream(headers)
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(str -> !str.isEmpty())
                    .toList();

            // Width units are 1/256 of a character, so this caps columns at 255 characters (65280
            // units); a columnWidth of 20 becomes 5120.
            int maxColumnWidth = 255 * 256;
            // The width is only set when it exceeds the sheet default, so smaller requests leave
            // the default width in place.
            if (columnWidth > defaultColumnWidth) {
                for (int i = 0; i < list.size(); i++) {
                    sheet.setColumnWidth(i, Math.min(columnWidth * 256, maxColumnWidth));
                }
            }

            Row headerRow = sheet.createRow(0);
            for (int i = 0; i < list.size(); i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(list.get(i));
            }

            try (FileOutputStream fos = new FileOutputStream(templateFile)) {
                workbook.write(fos);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate template file. " + templateFile.getAbsolutePath(), e);
        }
    }

    /**
     * Generate Excel file with data from a list of rows
     *
     * @param outputFile - the output file to write
     * @param sheetName  - the name of the sheet
     * @param rows       - list of rows, where each row is either a List, Array, Map, or any other object
     */
    public static void createDataExcelFile(File outputFile, String sheetName, List<Object> rows) {
        // Each list element becomes one row at the same index. Lists and arrays fill cells left to
        // right. Maps write only their values, in iteration order, without keys. Anything else,
        // including null, fills a single cell through setCellValue. An empty list produces a file
        // with one empty sheet. Failures are wrapped in a RuntimeException naming the path.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);

            log.info("Creating Excel file: {}", outputFile.getAbsolutePath());

            // Write rows to sheet
            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                Object rowData = rows.get(rowIndex);
                Row excelRow = sheet.createRow(rowIndex);

                if (rowData instanceof List) {
                    // Handle List<String> or List<Object>
                    @SuppressWarnings("unchecked")
                    List<Object> rowList = (List<Object>) rowData;
                    for (int colIndex = 0; colIndex < rowList.size(); colIndex++) {
                        Cell cell = excelRow.createCell(colIndex);
                        setCellValue(cell, rowList.get(colIndex));
                    }
                } else if (rowData instanceof Object[]) {
                    // Handle String[] or Object[]
                    Object[] rowArray = (Object[]) rowData;
                    for (int colIndex = 0; colIndex < rowArray.length; colIndex++) {
                        Cell cell = excelRow.createCell(colIndex);
                        setCellValue(cell, rowArray[colIndex]);
                    }
                } else if (rowData instanceof Map) {
                    // Handle Map - write values sequentially
                    @SuppressWarnings("unchecked")
                    Map<String, Object> rowMap = (Map<String, Object>) rowData;
                    int colIndex = 0;
                    for (Object value : rowMap.values()) {
                        Cell cell = excelRow.createCell(colIndex++);
                        setCellValue(cell, value);
                    }
                } else {
                    // Handle String or any other object
                    Cell cell = excelRow.createCell(0);
                    setCellValue(cell, rowData);
                }
            }

            // Auto-size columns
            if (rows.size() > 0) {
                Object firstRow = rows.get(0);
                int columnCount = getColumnCount(firstRow);
                for (int i = 0; i < columnCount && i < 255; i++) {
                    try {
                        sheet.autoSizeColumn(i);
                    } catch (Exception e) {
                        // Ignore auto-size errors
                    }
                }
            }

            // Write to file
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                workbook.write(fos);
            }

            log.info("Successfully created Excel file: {} with {} rows", outputFile.getAbsolutePath(), rows.size());
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate Excel file: " + outputFile.getAbsolutePath(), e);
        }
    }

    /**
     * Set cell value with type detection
     */
    private static void setCellValue(Cell cell, Object value) {
        // Numbers are written as double, so a long above 2^53 or a BigDecimal with more precision
        // loses digits; null becomes an empty string cell.
        if (value == null) {
            cell.setCellValue("");
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
            CellUtil.setCellStyleProperty(cell, CellUtil.DATA_FORMAT,
                    cell.getSheet().getWorkbook().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /**
     * Get column count from row object
     */
    public static int getColumnCount(Object rowData) {
        // Matches the branching in createDataExcelFile: collections and arrays report their size,
        // and any other object, null included, counts as one column.
        if (rowData instanceof List) {
            return ((List<?>) rowData).size();
        } else if (rowData instanceof Object[]) {
            return ((Object[]) rowData).length;
        } else if (rowData instanceof Map) {
            return ((Map<?, ?>) rowData).size();
        } else {
            return 1;
        }
    }

}
