/*
 * Reads one sheet of a workbook into nested lists of cell values, and writes row data into a new
 * single-sheet .xlsx file. Reading opens the workbook through ExcelUtils and picks the named
 * sheet, or the first sheet when no name is given. It then walks rows by index, applying the
 * options for empty rows, skipped rows and blank cells. Writing turns each row (a list, array, map
 * or single value) into cells, typed by each value's Java class through setCellValue with one
 * shared date-time style. It then sizes the columns and saves the workbook to disk.
 */
package org.zaldaria.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelUtilsV2 {

    private static final Logger log = LoggerFactory.getLogger(ExcelUtilsV2.class);

    /**
     * 标准读取 Excel 数据 — 返回 List<List<Object>>，外层为行，内层为列。
     * 
     * @param file        Excel 文件。
     * @param sheetName   Sheet 名称。
     * @param readOptions 读取选项。
     */
    public static List<List<Object>> readExcelContent(File file, String sheetName, ExcelReadOptions readOptions) throws Exception {
        // A null options argument is replaced by defaults, so the flag reads below never
        // dereference null.
        if (readOptions == null) {
            readOptions = new ExcelReadOptions();
        }
        List<List<Object>> data = new ArrayList<>();

        // The try-with-resources block closes the workbook on every path, including the early
        // return for an empty sheet and any thrown exception.
        try (Workbook workbook = ExcelUtils.getWorkBook(file)) {
            int sheets = workbook.getNumberOfSheets();
            if (sheets <= 0) {
                throw new Exception("Unable to find any sheet in the excel file.");
            }

            Sheet sheet = null;
            // A null or empty sheet name selects the sheet at index 0. A name that matches no
            // sheet is an error rather than a fallback to the first sheet.
            if (Utilities.isNullOrEmpty(sheetName)) {
                // 读取第一个 Sheet。
                sheet = workbook.getSheetAt(0);
                if (sheet == null) {
                    throw new Exception("Unable to find the first sheet in the excel file.");
                }
            } else {
                sheet = workbook.getSheet(sheetName);
                if (sheet == null) {
                    throw new Exception(String.format("Unable to find the %s sheet in the excel file.", sheetName));
                }
            }

            // getLastRowNum is the zero-based index of the last row, so the loop uses <=. A sheet
            // whose only row is row 0 gives 0, and a negative value means the sheet has no rows.
            int rowNum = sheet.getLastRowNum();
            if (rowNum < 0) {
                // 空 Sheet。
                log.info("Sheet is empty, no data to read.");
                return data;
            }

            log.info("Reading sheet with {} rows", rowNum);
            for (int i = 0; i <= rowNum; i++) {
                // getRow returns null for rows never defined in the sheet, and such rows reach the
                // checks below as null.
                Row row = sheet.getRow(i);

                // 处理空行。
                if (ExcelUtils.isRowEmpty(row) && readOptions.ignoreEmptyRows) {
                    // Empty rows are dropped only when ignoreEmptyRows is set. Otherwise they are
                    // kept as an empty list or a list of blanks, so the kept rows stay in step
                    // with sheet positions.
                    continue;
                }

                // 跳过行。
                if (i < readOptions.skipRows) {
                    // skipRows is compared with the physical sheet index i, not with the number of
                    // rows kept. With skipRows 2, rows 0 and 1 are dropped even if row 0 was
                    // already skipped as empty.
                    continue;
                }

                // 未定义的行按无单元格处理。
                int cellNum = row == null ? 0 : row.getLastCellNum();
                List<Object> colData = new ArrayList<>();
                // getLastCellNum is one past the last cell index (or -1 when the row has no
                // cells), so j < cellNum covers every position up to the last cell. A row with
                // cells at 0 and 3 gives cellNum 4 and four entries, with positions 1 and 2 filled
                // by the null-cell branch.
                for (int j = 0; j < cellNum; j++) {
                    Cell cell = row.getCell(j);
                    // Gaps inside a row become "" when readNullAsEmpty is set and null otherwise,
                    // so column positions are kept either way.
                    if (Objects.isNull(cell)) {
                        // 处理空单元格。
                        if (readOptions.readNullAsEmpty) {
                            colData.add("");
                        } else {
                            colData.add(null);
                        }
                    } else {
                        // 处理非空单元格。
                        Object cellValue = ExcelUtils.getCellValue(cell);
                        colData.add(cellValue);
                    }
                }

                // Each kept row adds exactly one inner list, so inner lists can differ in length
                // when rows end at different columns.
                data.add(colData);
            }
        } catch (Exception e) {
            // Every failure, including the sheet-not-found exceptions thrown above, is logged with
            // the file path. It is then rethrown as a plain Exception whose message carries the
            // original message.
            log.error("Failed to read the excel file, {}.", file.getAbsolutePath(), e);
            throw new Exception(String.format("Failed to read the excel file, %s. Error: %s", file.getAbsolutePath(), e.getMessage()));
        }

        return data;
    }

    /**
     * Each element of rows becomes the sheet row at the same index. The method overwrites
     * outputFile and wraps any failure in a RuntimeException that names the file.
     */
    public static void createExcelFile(File outputFile, String sheetName, List<Object> rows) {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            log.info("Creating Excel file: {}", outputFile.getAbsolutePath());

            HashMap<String, CellStyle> styles = new HashMap<>();
            CreationHelper createHelper = workbook.getCreationHelper();
            // One date-time style is created per workbook and reused for every date cell, instead
            // of creating a new style per cell.
            CellStyle style = workbook.createCellStyle();
            style.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-MM-dd HH:mm:ss"));
            styles.put("datetime", style);

            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                Object rowData = rows.get(rowIndex);
                Row excelRow = sheet.createRow(rowIndex);

                if (rowData instanceof List) {
                    // 行数据为列表
                    List<?> rowList = (List<?>) rowData;
                    for (int colIndex = 0; colIndex < rowList.size(); colIndex++) {
                        Cell cell = excelRow.createCell(colIndex);
                        setCellValue(cell, rowList.get(colIndex), styles);
                    }
                } else if (rowData instanceof Object[]) {
                    // 行数据为 Object 数组
                    Object[] rowArray = (Object[]) rowData;
                    for (int colIndex = 0; colIndex < rowArray.length; colIndex++) {
                        Cell cell = excelRow.createCell(colIndex);
                        setCellValue(cell, rowArray[colIndex], styles);
                    }
                } else if (rowData instanceof Map) {
                    // 行数据为 Map
                    Map<?, ?> rowMap = (Map<?, ?>) rowData;
                    int colIndex = 0;
                    // Map values fill columns in the map's own iteration order. A HashMap row can
                    // therefore place values differently from insertion order, while a
                    // LinkedHashMap keeps it.
                    for (Object value : rowMap.values()) {
                        Cell cell = excelRow.createCell(colIndex++);
                        setCellValue(cell, value, styles);
                    }
                } else {
                    // 如果行数据是单个值，默认放到第一列
                    Cell cell = excelRow.createCell(0);
                    setCellValue(cell, rowData, styles);
                }
            }

            // 自动调整列宽
            if (rows.size() > 0) {
                // The column count for auto-sizing comes from the first row only, so columns
                // beyond it in wider later rows keep default widths. At most 255 columns are
                // sized, and autoSizeColumn failures are ignored so they cannot stop the file from
                // being written.
                Object firstRow = rows.get(0);
                int columnCount = ExcelUtils.getColumnCount(firstRow);
                for (int i = 0; i < columnCount && i < 255; i++) { // 最多调整 255 列
                    try {
                        sheet.autoSizeColumn(i);
                    } catch (Exception e) {
                        // 忽略自动调整列宽的异常
                    }
                }
            }

            // The workbook is written only after all rows and widths are set. The inner try closes
            // the output stream before the workbook itself is closed.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                workbook.write(fos);
            }

            log.info("Successfully created Excel file: {} with {} rows", outputFile.getAbsolutePath(), rows.size());
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate Excel file: " + outputFile.getAbsolutePath(), e);
        }
    }

    /**
     * Chooses the cell type from the runtime class of value. Timestamp is tested before Date
     * because it is a subclass, and both branches apply the same style. Date-time values get the
     * "datetime" style when it is in the map, so they show as yyyy-MM-dd HH:mm:ss rather than a
     * raw serial number.
     */
    private static void setCellValue(Cell cell, Object value, HashMap<String, CellStyle> styles) {
        if (value == null) {
            cell.setBlank(); // 空值
        } else if (value instanceof Number) {
            // All numbers are stored as double, so long or BigDecimal values beyond double
            // precision are rounded; for example, 9007199254740993L is written as
            // 9007199254740992.
            cell.setCellValue(((Number) value).doubleValue()); // 数字
        } else if (value instanceof Timestamp) {
            if (styles.containsKey("datetime")) {
                cell.setCellStyle(styles.get("datetime"));
            }
            cell.setCellValue(((Timestamp) value));
        } else if (value instanceof Date) {
            if (styles.containsKey("datetime")) {
                cell.setCellStyle(styles.get("datetime"));
            }
            cell.setCellValue((Date) value); // 日期
        } else if (value instanceof LocalDateTime) {
            if (styles.containsKey("datetime")) {
                cell.setCellStyle(styles.get("datetime"));
            }
            cell.setCellValue((LocalDateTime) value); // LocalDateTime 格式
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value); // 布尔值
        } else {
            // Any other value, such as an enum or a collection, is written as its toString text.
            cell.setCellValue(value.toString()); // 默认转为字符串
        }
    }
}
