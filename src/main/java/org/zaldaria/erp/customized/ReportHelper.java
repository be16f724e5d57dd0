/*
 * Loads one report schema, stored as a JSON object in a file named after its id, into a generic
 * map. It fails unless the file exists and gives a non-empty table name. Every failure comes back
 * as an exception whose message names only the file, not its full path.
 */
package org.zaldaria.erp.customized;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.zaldaria.common.utils.Utilities;

public class ReportHelper {

    public static Map<String, Object> readAsReport(String pathString, String id) throws Exception {

        // For example, pathString "/reports" and id "sales" resolve to /reports/sales.json.
        Path schemaPath = Path.of(pathString, id + ".json");
        // This check runs before the try, so a missing file surfaces as a plain RuntimeException
        // and is not rewrapped below.
        if (!Files.exists(schemaPath)) {
            throw new RuntimeException(String.format("Schema file not found: %s", schemaPath.getFileName()));
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
            Map<String, Object> schemaConfig = mapper.readValue(schemaPath.toFile(), new TypeReference<Map<String, Object>>() {
            });
            // MapUtils.getString gives null when the key is absent and the value's string form
            // otherwise, so a numeric table value still passes.
            String table = MapUtils.getString(schemaConfig, CustomizedConsts.REPORT_FIELD_TABLE);
            if (Utilities.isNullOrEmpty(table)) {
                throw new RuntimeException(String.format("table not found in schema file: %s", schemaPath.getFileName()));
            }
            return schemaConfig;

        } catch (Exception ex) {
            throw new Exception(String.format("Read %s File error. Error: %s", schemaPath.getFileName(), ex.getMessage()));
        }
    }
}
