/*
 * Mutable spreadsheet-reading settings. The defaults skip no rows, drop empty rows and turn nulls
 * into empty strings.
 */
package org.zaldaria.common.utils;

public class ExcelReadOptions {

    /**
     * 跳过特定行
     */
    public int skipRows = 0;

    /**
     * 不读取空行
     */
    public boolean ignoreEmptyRows = true;

    /**
     * 将 null 读取为空字符串
     */
    public boolean readNullAsEmpty = true;

}
