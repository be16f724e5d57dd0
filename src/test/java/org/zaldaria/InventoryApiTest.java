package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;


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
        for (String vendor : new String[] {number, number + "-2"}) {
            assertEquals(true, postJson("/api/inventory/save", Map.of("project_key", project, "vendor_number", vendor,
                    "name", "n", "quantity", "30", "unit", "ea"), token).get("data"));
        }
        assertEquals("Product Number already exists.", postJson("/api/inventory/save", Map.of("project_key", project,
                "vendor_number", number, "name", "n", "quantity", "1"), token).get("message"));
        assertEquals("Inventory quantity must be an integer.", postJson("/api/inventory/save", Map.of("project_key", project,
                "vendor_number", number + "-3", "name", "n", "quantity", "x"), token).get("message"));

        Map<?, ?> page = (Map<?, ?>) postJson("/api/inventory/page", Map.of("criterias", List.of(Map.of(
                "column", "t.projectKey", "type", "string", "operator", "=", "value", project, "condition", "and"),
                Map.of("column", "t.quantity", "type", "number", "operator", ">=", "value", "30", "condition", "and"))), token).get("data");
        assertEquals(2, page.get("total"));
        List<?> records = (List<?>) getJson("/api/inventory/record/" + number, token).get("data");
        assertEquals(1, records.size());
    }

    @Test
    void importAddsToTheSameProductThenBySku() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        assertEquals(200, call(post("/api/inventory/template/download").contentType("application/json").content("{}")
                .header("Authorization", "Bearer " + token)).getResponse().getStatus());
        for (int i = 0; i < 2; i++) {
            assertEquals("success", importRows(token, project, new String[] {"V1", "Bolt", "10", "SKU1", "U1", "EA", "1.5", "5", "2027-01-10"}).get("upload_status"));
        }
        assertEquals("success", importRows(token, project, new String[] {"SKU1", "5", "EA", "1.5", "2", "2027-02-01"}).get("upload_status"));
        assertEquals(1, jdbc.queryForObject("select count(*) from cl_product where project_key = ?", Integer.class, project));
        assertEquals(25, jdbc.queryForObject("select quantity from cl_inventory where project_key = ?", Integer.class, project));
        assertEquals("{unit_contain=,V2, quantity_number=,V2}", importRows(token, project,
                new String[] {"V2", "Nut", "ten", "", "", "BOX", "1", "", ""}).get("error"));
    }

    private Map<?, ?> importRows(String token, String project, String[] cells) throws Exception {
        List<String> header = IntStream.range(0, cells.length).mapToObj(i -> "h" + i).toList();
        return (Map<?, ?>) body(call(multipart("/api/inventory/import").file(new MockMultipartFile("file", "i.xlsx", null, xlsx(List.of(header, List.of(cells)))))
                .param("projectKey", project).header("Authorization", "Bearer " + token))).get("data");
    }
}
