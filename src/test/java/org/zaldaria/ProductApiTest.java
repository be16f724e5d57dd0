/*
 * Covers the product API: save validation, spreadsheet import with a column map, paged and ordered
 * queries, the report data view and formula cells in imports. It also checks that order types and
 * column names that are not plain names are refused with messages that echo the bad value, and
 * that criteria can be nested. Everything runs under one random project key, with counts read from
 * both responses and the database.
 */
package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class ProductApiTest extends ApiTestBase {

    @Test
    void saveImportFilteredPageAndReport() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        // Both products get price 5, which the import below must leave as it is.
        for (String number : new String[] {"A100", "B200"}) {
            assertEquals(true, postJson("/api/product/save", Map.of("project_key", project, "vendor_number", number, "name", "n" + number, "price", "5"), token).get("data"));
        }
        assertEquals("Product Number already exists.", postJson("/api/product/save", Map.of("project_key", project, "vendor_number", "A100"), token).get("message"));
        assertEquals("Product Number cannot be empty.", postJson("/api/product/save", Map.of("project_key", project), token).get("message"));

        // The columnMap JSON maps the sheet column "Part" to vendor_number; A300 is new and A100
        // already exists, and the upload still succeeds.
        Map<String, Object> imported = body(call(multipart("/api/product/import")
                .file(new MockMultipartFile("file", "p.xlsx", null, xlsx(List.of(List.of("Part"), List.of("A300"), List.of("A100")))))
                .param("projectKey", project).param("columnMap", "{\"vendor_number\":\"Part\"}")
                .header("Authorization", "Bearer " + token)));
        assertEquals("success", ((Map<?, ?>) imported.get("data")).get("upload_status"));
        // Three products remain: A100 and B200 from the saves, plus A300 from the import; the A100
        // sheet row did not add a duplicate.
        assertEquals(3, ((List<?>) getJson("/api/product/list?project_key=" + project, token).get("data")).size());
        // The sheet has no price column, so importing A100 again keeps its saved price of 5.
        assertEquals(5.0, jdbc.queryForObject("select price from cl_product where project_key = ? and vendor_number = 'A100'", Double.class, project));

        // A page size of 1 still reports the full count of 3 matching rows, and sorting by
        // vendor_number ascending puts A100 first.
        Map<?, ?> page = (Map<?, ?>) postJson("/api/product/page", Map.of(
                "pagination", Map.of("current", 1, "pageSize", 1),
                "criterias", List.of(Map.of("column", "projectKey", "type", "string", "operator", "=", "value", project, "condition", "and")),
                "orders", List.of(Map.of("column", "vendor_number", "order", "asc"))), token).get("data");
        assertEquals(3, page.get("total"));
        assertEquals("A100", ((Map<?, ?>) ((List<?>) page.get("records")).get(0)).get("vendor_number"));
        // A file with an .exe name is refused with code 400.
        assertEquals(400, body(call(multipart("/api/product/import").file(new MockMultipartFile("file", "p.exe", null, new byte[] {1}))
                .param("projectKey", project).header("Authorization", "Bearer " + token))).get("code"));

        // The report data endpoint for prod takes the same criteria shape as the page endpoint and
        // also counts 3.
        Map<?, ?> report = (Map<?, ?>) postJson("/api/report/data/prod", Map.of("criterias", List.of(Map.of(
                "column", "projectKey", "type", "string", "operator", "=", "value", project, "condition", "and"))), token).get("data");
        assertEquals(3, report.get("total"));
        // Only known order types are accepted; "up" is refused and echoed in the message.
        assertEquals("Invalid order type. order:up", postJson("/api/product/page",
                Map.of("orders", List.of(Map.of("column", "name", "order", "up"))), token).get("message"));
        // A column holding spaces and a comma is refused as a whole, not split into several sort
        // terms.
        assertEquals("Invalid column name. column:name desc, 1", postJson("/api/product/page",
                Map.of("orders", List.of(Map.of("column", "name desc, 1", "order", "asc"))), token).get("message"));
        // The same column check applies to criteria, here with a date type and the "is null"
        // operator.
        assertEquals("Invalid column name. column:create_at is null or 1", postJson("/api/product/page", Map.of("criterias",
                List.of(Map.of("column", "create_at is null or 1", "type", "date", "operator", "is null"))), token).get("message"));
        // A criteria entry can itself hold a criterias list; the A100 group combined with the
        // project filter matches exactly one row, and the nestedQuery key does not widen the
        // result.
        Map<String, String> inProject = Map.of("column", "projectKey", "type", "string", "operator", "=", "value", project, "nestedQuery", "select 1");
        Map<String, Object> a100 = Map.of("criterias", List.of(Map.of("column", "vendorNumber", "type", "string", "operator", "=", "value", "A100")));
        assertEquals(1, ((Map<?, ?>) postJson("/api/product/page", Map.of("criterias", List.of(a100, inProject)), token).get("data")).get("total"));
        // The workbook is built by hand because the price cell is a formula, which the xlsx
        // helper's list of strings cannot express.
        ByteArrayOutputStream formula = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Row header = workbook.createSheet().createRow(0);
            header.createCell(0).setCellValue("Part");
            header.createCell(1).setCellValue("Price");
            Row row = workbook.getSheetAt(0).createRow(1);
            row.createCell(0).setCellValue("A400");
            row.createCell(1).setCellFormula("2+3");
            workbook.write(formula);
        }
        call(multipart("/api/product/import").file(new MockMultipartFile("file", "f.xlsx", null, formula.toByteArray())).param("projectKey", project)
                .param("columnMap", "{\"vendor_number\":\"Part\",\"price\":\"Price\"}").header("Authorization", "Bearer " + token));
        // The stored price is 5, the evaluated result of 2+3, not the formula text.
        assertEquals(5.0, jdbc.queryForObject("select price from cl_product where project_key = ? and vendor_number = 'A400'", Double.class, project));
        // All rows are backdated so their dates differ from today.
        jdbc.update("update cl_product set create_at = '2000-01-01' where project_key = ?", project);
        // The second criterion filters on project "none", so no row can match, and a total of 0
        // shows the date criterion with the <> operator is accepted.
        assertEquals(0, ((Map<?, ?>) postJson("/api/product/page", Map.of("criterias", List.of(Map.of("column", "create_at", "type", "date",
                "operator", "<>", "value", LocalDate.now().toString()), Map.of("column", "projectKey", "type", "string", "operator", "=", "value", "none"))),
                token).get("data")).get("total"));
    }
}
