/*
 * Covers schema-driven report import and export, the storage and visibility of system settings,
 * and the per-project order statistics. The import test writes a JSON schema file into the
 * directory named by report.schema, so the produp report exists only after that write. The export
 * test uses the prod schema and then downloads the generated file by its id. The settings test
 * checks that the latest value wins, that the public info endpoint shows it without a token, and
 * that a USER-role account cannot write the SYSTEM setting.
 */
package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockHttpServletResponse;

class ReportSettingApiTest extends ApiTestBase {

    /**
     * Directory where report schemas are looked up as name plus .json; an unknown name gives the
     * "Schema file not found" error below.
     */
    @Value("${report.schema}")
    String reportSchemaDir;

    @Test
    void importRunsTheSchemaScriptOnEachValue() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        // The schema maps rows to cl_product, runs validateExp on each vendor_number (code 0 when
        // longer than two characters, otherwise code 1 with "too short") and fills name with
        // "none" when it is missing.
        Files.writeString(Path.of(reportSchemaDir, "produp.json"), "{\"table\":\"cl_product\",\"options\":{\"validateInServer\":true},"
                + "\"externalSchema\":{\"excel\":{}},\"schemas\":[{\"key\":\"project_key\"},{\"key\":\"vendor_number\","
                + "\"validateExp\":\"return value.length > 2 ? {code: 0} : {code: 1, message: 'too short'};\"},{\"key\":\"name\",\"defaultValue\":\"none\"}]}");
        // V100 and V200 are both longer than two characters, so both rows are written.
        assertEquals(2, ((Map<?, ?>) importRows(token, project, "V100", "V200").get("data")).get("count"));
        // V3 has only two characters; it sits on row 3 because two header rows come first.
        assertEquals("Row: [3], Column: [vendor_number], Value: [V3]. too short", importRows(token, project, "V3").get("message"));
        // Only the two valid rows are stored, and both have the default name.
        assertEquals(2, jdbc.queryForObject("select count(*) from cl_product where project_key = ? and name = 'none'", Integer.class, project));
    }

    private Map<String, Object> importRows(String token, String project, String... numbers) throws Exception {
        // Two identical header rows come first, and data rows carry only project and number, so
        // name is always empty and the default applies.
        List<List<String>> rows = new ArrayList<>(List.of(List.of("projectKey", "vendorNumber", "name"), List.of("projectKey", "vendorNumber", "name")));
        for (String number : numbers) {
            rows.add(List.of(project, number));
        }
        return body(call(multipart("/api/report/data/produp/import").file(new MockMultipartFile("file", "p.xlsx", null, xlsx(rows)))
                .header("Authorization", "Bearer " + token)));
    }

    @Test
    void exportSelectedRowsThenDownload() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        for (String number : new String[] {"A100", "B200", "C300"}) {
            postJson("/api/product/save", Map.of("project_key", project, "vendor_number", number), token);
        }
        // Only A100 and C300 are selected by key; B200 is left out of the export.
        Map<?, ?> export = (Map<?, ?>) postJson("/api/report/data/prod/export", Map.of("selected", List.of(
                Map.of("project_key", project, "vendor_number", "A100"), Map.of("project_key", project, "vendor_number", "C300"))), token).get("data");
        MockHttpServletResponse file = call(post("/api/report/download/" + export.get("id")).header("Authorization", "Bearer " + token)).getResponse();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(file.getContentAsByteArray()))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Four rows with C300 at index 3 mean two rows come before the two selected records.
            assertEquals(4, sheet.getPhysicalNumberOfRows());
            assertEquals("C300", sheet.getRow(3).getCell(0).getStringCellValue());
        }
        // An unknown report name fails because no matching schema file exists.
        assertEquals("Failed to generate report file: Schema file not found: none.json",
                postJson("/api/report/data/none/export", Map.of("selected", List.of()), token).get("message"));
    }

    @Test
    void systemSettingsAreSavedOnceAndShown() throws Exception {
        String token = login();
        // The same setting name is written twice, and both reads below must show the second value.
        postJson("/api/setting/put/system?name=SYSTEM", Map.of("customTitleEn", "Old"), token);
        postJson("/api/setting/put/system?name=SYSTEM", Map.of("customTitleEn", "New"), token);
        assertEquals("New", ((Map<?, ?>) getJson("/api/setting/system", token).get("data")).get("customTitleEn"));
        assertEquals("New", ((Map<?, ?>) body(call(get("/api/setting/pub/info"))).get("data")).get("customTitleEn"));
        // An empty setting name is refused.
        assertEquals("Setting name is required.", postJson("/api/setting/put/system?name=", Map.of("a", "b"), token).get("message"));
        // A USER-role account may not write the SYSTEM setting but may save one under its own
        // name.
        String user = loginAs("settings-user", "USER");
        assertEquals("Access Denied", postJson("/api/setting/put/system?name=SYSTEM", Map.of("customTitleEn", "Other"), user).get("message"));
        assertEquals(0, postJson("/api/setting/put/system?name=mine", Map.of("a", "b"), user).get("code"));
        assertFalse(((Map<?, ?>) getJson("/api/setting/system", user).get("data")).containsKey("SYSTEM"));
    }

    @Test
    void statisticsCountOrdersPerProject() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        // Two orders for one project, both created now, so the statistic row for this project and
        // the current year counts 2.
        for (String serial : new String[] {"S1", "S2"}) {
            jdbc.update("insert into cl_document_order (serial_number, project_key, document_type, create_at) values (?, ?, '850', now())",
                    project + serial, project);
        }
        List<?> rows = (List<?>) getJson("/api/statistic/order/quantity", token).get("data");
        assertTrue(rows.contains(Map.of("key", project, "date", String.valueOf(Year.now().getValue()), "count", 2)));
    }
}
