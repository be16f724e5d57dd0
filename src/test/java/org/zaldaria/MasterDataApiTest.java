/*
 * Saves records through the master-data endpoints (options, locations, project fields, material
 * mappings, option details, project config and package types), then reads them back through page
 * or list endpoints or straight from the tables. Each test marks its rows with a random UUID used
 * as name, key or code, so counts only see rows created by that test. Several cases also check the
 * error message returned when a required field is missing.
 */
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
        // Options and locations share one request shape: two saves with codes C0 and C1 under the
        // same unique name, then a page filtered on that name must total 2.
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
        // Both updates use the same project key and module kind, so the second replaces the first
        // and the list holds only "two".
        for (String description : new String[] {"one", "two"}) {
            postJson("/api/project/field/update/" + key, Map.of("module_kind", "order", "category", "c", "schema", "s", "description", description), token);
        }
        List<?> fields = (List<?>) getJson("/api/project/field/list/" + key, token).get("data");
        assertEquals(List.of("two"), fields.stream().map(field -> ((Map<?, ?>) field).get("description")).toList());
        // Without module_kind the update is refused, since that field and the project key select
        // the row.
        assertEquals("The module kind cannot be empty.", postJson("/api/project/field/update/" + key, Map.of("category", "c"), token).get("message"));
    }

    @Test
    void materialMappingSaveListsUnderItsProject() throws Exception {
        String token = login();
        String key = UUID.randomUUID().toString();
        // Two mappings under one project key, both expected in the list for that key.
        for (String item : new String[] {"IT1", "IT2"}) {
            assertEquals(true, postJson("/api/material/mapping/save", Map.of("project_key", key, "item_number", item), token).get("success"));
        }
        assertEquals(2, ((List<?>) getJson("/api/material/mapping/list/" + key, token).get("data")).size());
        // Without project_key the mapping save fails with this message.
        assertEquals("Failed to save product information.", postJson("/api/material/mapping/save", Map.of("item_number", "x"), token).get("message"));
    }

    @Test
    void optionDetailsSaveActivateAndPage() throws Exception {
        String token = login();
        String code = UUID.randomUUID().toString();
        // The save answers with the stored row, whose detail_id is used for the activate call
        // below.
        Map<?, ?> saved = (Map<?, ?>) postJson("/api/optionDetail/save", Map.of("op_code", code, "name", "Each", "sort_by", "7"), token).get("data");
        postJson("/api/optionDetail/save", Map.of("op_code", code, "name", "Case"), token);
        assertEquals(true, postJson("/api/optionDetail/active/" + saved.get("detail_id"), Map.of("active", "1"), token).get("data"));
        // Both details share the op code, and the page is sorted by sort_by descending, so the
        // first record is the one saved with sort_by 7.
        Map<?, ?> page = (Map<?, ?>) postJson("/api/optionDetail/page", Map.of("criterias", List.of(Map.of("column", "opCode",
                "type", "string", "operator", "=", "value", code, "condition", "and")), "orders", List.of(Map.of("column", "sort_by", "order", "desc"))), token).get("data");
        assertEquals(2, page.get("total"));
        // The 7 sent on save comes back as "007", and the active flag is stored as the string "1".
        assertEquals(List.of("007", "1"), List.of(((Map<?, ?>) ((List<?>) page.get("records")).get(0)).get("sort_by"),
                jdbc.queryForObject("select active from cl_option_detail where detail_id = ?", String.class, saved.get("detail_id"))));
        // A detail without an op code is refused.
        assertEquals("Failed to save product information.", postJson("/api/optionDetail/save", Map.of("name", "x"), token).get("message"));
    }

    @Test
    void projectConfigAndPackageTypesSaveOncePerKey() throws Exception {
        String token = login();
        String key = UUID.randomUUID().toString();
        // The second save for the same key does not overwrite the first; the info call still shows
        // "One".
        for (String name : new String[] {"One", "Two"}) {
            postJson("/api/project/config/save", Map.of("project_key", key, "project_name_en", name), token);
        }
        assertEquals("One", ((Map<?, ?>) getJson("/api/project/config/info/" + key, token).get("data")).get("project_name_en"));
        for (String type : new String[] {"BOX", "PAL"}) {
            assertEquals(true, postJson("/api/package/save", Map.of("project_key", key, "package_type", type), token).get("success"));
        }
        // Two package types for one key are kept, and a save without a type is refused.
        assertEquals("Package Type cannot be empty.", postJson("/api/package/save", Map.of("project_key", key), token).get("message"));
        assertEquals(2, jdbc.queryForObject("select count(*) from cl_package_type where project_key = ?", Integer.class, key));
        // Deleting by project key removes the config row, so the count drops to 0.
        postJson("/api/project/config/delete/" + key, Map.of(), token);
        assertEquals(0, jdbc.queryForObject("select count(*) from cl_project_conf where project_key = ?", Integer.class, key));
    }
}
