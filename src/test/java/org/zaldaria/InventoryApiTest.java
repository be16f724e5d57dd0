package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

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
                "column", "t.projectKey", "type", "string", "operator", "=", "value", project, "condition", "and"))), token).get("data");
        assertEquals(2, page.get("total"));
        List<?> records = (List<?>) getJson("/api/inventory/record/" + number, token).get("data");
        assertEquals(1, records.size());
    }
}
