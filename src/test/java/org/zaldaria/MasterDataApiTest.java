package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MasterDataApiTest extends ApiTestBase {

    @Test
    void optionsAndLocationsSaveAndPage() throws Exception {
        String token = login();
        String mark = UUID.randomUUID().toString();
        for (String kind : new String[] {"option", "location"}) {
            for (int i = 0; i < 2; i++) {
                assertEquals(true, postJson("/api/" + kind + "/save", Map.of("code", "C" + i, "name", mark), token).get("success"));
            }
            Map<?, ?> page = (Map<?, ?>) postJson("/api/" + kind + "/page", Map.of("criterias", List.of(
                    Map.of("column", "name", "type", "string", "operator", "=", "value", mark, "condition", "and"))), token).get("data");
            assertEquals(2, page.get("total"));
        }
    }

    @Test
    void projectFieldUpdateFindsItsRowByProjectAndModuleKind() throws Exception {
        String token = login();
        String key = UUID.randomUUID().toString();
        for (String description : new String[] {"one", "two"}) {
            postJson("/api/project/field/update/" + key, Map.of("module_kind", "order", "category", "c", "schema", "s", "description", description), token);
        }
        List<?> fields = (List<?>) getJson("/api/project/field/list/" + key, token).get("data");
        assertEquals(List.of("two"), fields.stream().map(field -> ((Map<?, ?>) field).get("description")).toList());
        assertEquals("The module kind cannot be empty.", postJson("/api/project/field/update/" + key, Map.of("category", "c"), token).get("message"));
    }

    @Test
    void materialMappingSaveListsUnderItsProject() throws Exception {
        String token = login();
        String key = UUID.randomUUID().toString();
        for (String item : new String[] {"IT1", "IT2"}) {
            assertEquals(true, postJson("/api/material/mapping/save", Map.of("project_key", key, "item_number", item), token).get("success"));
        }
        assertEquals(2, ((List<?>) getJson("/api/material/mapping/list/" + key, token).get("data")).size());
        assertEquals("Failed to save product information.", postJson("/api/material/mapping/save", Map.of("item_number", "x"), token).get("message"));
    }
}
