/*
 * String keys for reading report schema maps loaded from JSON, split into top-level field names
 * and option names. ReportHelper uses REPORT_FIELD_TABLE to check that a loaded schema names a
 * table.
 */
package org.zaldaria.erp.customized;

public class CustomizedConsts {

    public static final String REPORT_FIELD_OPTIONS = "options";
    public static final String REPORT_FIELD_DISPLAY_NAME = "displayName";
    public static final String REPORT_FIELD_DESCRIPTION = "description";

    public static final String REPORT_FIELD_ID = "id";

    public static final String REPORT_FIELD_ACTIONS = "actions";

    public static final  String REPORT_FIELD_EXTERNAL_METHODS = "externalMethods";
    public static final String REPORT_FIELD_SCHEMAS = "schemas";
    public static final String REPORT_FIELD_NAME = "name";

    public static final String REPORT_FIELD_SQLCAPS = "sqlCaps";

    /**
     * A schema must carry a non-empty value under this key, or ReportHelper.readAsReport rejects
     * the whole file.
     */
    public static final String REPORT_FIELD_TABLE = "table";
    /**
     * These five keys name report options rather than top-level schema fields.
     */
    public static final String REPORT_OPTION_VALIDATE_IN_SERVER = "validateInServer";
    public static final String REPORT_OPTION_SKIP_VALIDATE_IN_SERVER = "skipValidateInServer";
    public static final String REPORT_OPTION_LOAD_WITH_SAME_NAME = "loadWithSameName";
    public static final String REPORT_OPTION_SAVE_LOCATION_PATH = "saveLocationPath";
    public static final String REPORT_OPTION_USE_ORIGINAL_NAME = "useOriginalName";
}
