/*
 * Exercises the inventory HTTP API end to end through the helpers inherited from ApiTestBase
 * (login, postJson, getJson, call, body, xlsx and the jdbc template). One test drives save,
 * update, permission checks, filtered paging and the per-number record lookup, then checks the
 * database rows behind the responses. The other uploads generated spreadsheets to the import
 * endpoint and checks how repeated rows add up on one product. Each test uses a random UUID as its
 * project key, so its rows do not clash with data left by other tests in the shared database.
 */
package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class InventoryApiTest extends ApiTestBase {

    @Test
    void saveRefusesDuplicatesAndBadQuantityAndWritesRecords() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        String number = "I-" + project;
        // Two products in one project with distinct vendor numbers, both with quantity 30, so the
        // quantity filter in the page query later matches both.
        for (String vendor : new String[] {number, number + "-2"}) {
            assertEquals(true, postJson("/api/inventory/save", Map.of("project_key", project, "vendor_number", vendor,
                    "name", "n", "quantity", "30", "unit", "ea"), token).get("data"));
        }
        // Reusing the first vendor number in the same project is refused even though the other
        // fields differ.
        assertEquals("Product Number already exists.", postJson("/api/inventory/save", Map.of("project_key", project,
                "vendor_number", number, "name", "n", "quantity", "1"), token).get("message"));
        // A non-numeric quantity is refused before any row is written, even with a fresh vendor
        // number.
        assertEquals("Inventory quantity must be an integer.", postJson("/api/inventory/save", Map.of("project_key", project,
                "vendor_number", number + "-3", "name", "n", "quantity", "x"), token).get("message"));
        // The same vendor number under a different project key is allowed; this row is the second
        // entry returned by the record lookup at the end.
        postJson("/api/inventory/save", Map.of("project_key", "other-" + project, "vendor_number", number, "name", "n", "quantity", "1"), token);
        // This account holds only the INVENTORY_READ authority, so the save and delete calls below
        // are denied while paging still succeeds.
        String reader = loginAs("inventory-reader", "INVENTORY_READER", "INVENTORY_READ");
        assertEquals("Access Denied", postJson("/api/inventory/save", Map.of("project_key", project, "vendor_number", "R1", "name", "n", "quantity", "1"), reader).get("message"));
        // Save only answers true, so the generated id is read back from the table for the update
        // and delete calls.
        Long id = jdbc.queryForObject("select inventory_id from cl_inventory where project_key = ? and vendor_number = ?", Long.class, project, number + "-2");
        assertEquals("Access Denied", postJson("/api/inventory/delete/" + id, Map.of(), reader).get("message"));
        assertEquals(true, postJson("/api/inventory/update/" + id, Map.of("project_key", project, "vendor_number", number + "-4",
                "name", "n", "quantity", "30"), token).get("data"));
        // The join on cl_product matches the renamed number, so the update moves the inventory row
        // onto the product row for the new vendor number.
        assertEquals(number + "-4", jdbc.queryForObject("select p.vendor_number from cl_inventory t join cl_product p on p.project_key = t.project_key"
                + " and p.vendor_number = t.vendor_number where t.inventory_id = ?", String.class, id));

        // Both criteria are joined with "and": project equals the UUID and quantity is at least
        // 30, which both saved rows meet (30 each), giving a total of 2.
        Map<?, ?> page = (Map<?, ?>) postJson("/api/inventory/page", Map.of("criterias", List.of(Map.of(
                "column", "t.projectKey", "type", "string", "operator", "=", "value", project, "condition", "and"),
                Map.of("column", "t.quantity", "type", "number", "operator", ">=", "value", "30", "condition", "and"))), token).get("data");
        assertEquals(2, page.get("total"));
        // An empty body with no criteria is accepted, and code 0 shows the reader may page.
        assertEquals(0, postJson("/api/inventory/page", Map.of(), reader).get("code"));
        List<?> records = (List<?>) getJson("/api/inventory/record/" + number, token).get("data");
        assertEquals(2, records.size()); // one in each project
    }

    @Test
    void importAddsToTheSameProductThenBySku() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        // The template endpoint is a POST that needs a JSON body; only the 200 status is checked.
        assertEquals(200, call(post("/api/inventory/template/download").contentType("application/json").content("{}")
                .header("Authorization", "Bearer " + token)).getResponse().getStatus());
        // Nine-column rows create the product V1 with SKU1; importing the same row twice must not
        // add a second product.
        for (int i = 0; i < 2; i++) {
            assertEquals("success", importRows(token, project, new String[] {"V1", "Bolt", "10", "SKU1", "U1", "EA", "1.5", "5", "2027-01-10"}).get("upload_status"));
        }
        // Six-column rows are matched by SKU, so they add to the existing SKU1 product; the next
        // row leaves the unit blank, which keeps EA.
        assertEquals("success", importRows(token, project, new String[] {"SKU1", "5", "EA", "1.5", "2", "2027-02-01"}).get("upload_status"));
        assertEquals("success", importRows(token, project, new String[] {"SKU1", "1", "", "1.5", "2", "2027-02-01"}).get("upload_status"));
        // The 300-character vendor number makes the whole upload fail, so the valid V3 row in the
        // same file is not stored either, as the product count below shows.
        assertEquals("failure", importRows(token, project, new String[] {"V3", "Nut", "1", "", "", "EA", "1", "", ""},
                new String[] {"V".repeat(300), "Nut", "1", "", "", "EA", "1", "", ""}).get("upload_status"));
        assertEquals(1, jdbc.queryForObject("select count(*) from cl_product where project_key = ?", Integer.class, project));
        // 10 + 10 from the two V1 imports, + 5 and + 1 from the two SKU imports, gives 26.
        assertEquals(26, jdbc.queryForObject("select quantity from cl_inventory where project_key = ?", Integer.class, project));
        assertEquals("EA", jdbc.queryForObject("select unit from cl_inventory where project_key = ?", String.class, project));
        // The error map is keyed by rule, and each value lists the failing vendor numbers: BOX
        // breaks the unit rule and "ten" breaks the quantity rule, both for V2.
        assertEquals("{unit_contain=,V2, quantity_number=,V2}", importRows(token, project,
                new String[] {"V2", "Nut", "ten", "", "", "BOX", "1", "", ""}).get("error"));
    }

    /**
     * Builds a sheet whose header row holds h0, h1 and so on, as many as the first data row has
     * cells, then one row per argument, and posts it as i.xlsx with the project key. At least one
     * row must be passed, because rows[0] sets the header width.
     */
    private Map<?, ?> importRows(String token, String project, String[]... rows) throws Exception {
        List<List<String>> sheet = new ArrayList<>(List.of(IntStream.range(0, rows[0].length).mapToObj(i -> "h" + i).toList()));
        for (String[] cells : rows) {
            sheet.add(List.of(cells));
        }
        return (Map<?, ?>) body(call(multipart("/api/inventory/import").file(new MockMultipartFile("file", "i.xlsx", null, xlsx(sheet)))
                .param("projectKey", project).header("Authorization", "Bearer " + token))).get("data");
    }
}
