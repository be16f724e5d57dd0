/*
 * Saves two delivery orders in a fresh project, then checks paging, a status change, the order
 * records and saving under a path serial.
 */
package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DeliveryOrderApiTest extends ApiTestBase {

    @Test
    void saveListChangeStatusAndRecords() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        // Keeps the serial of the last saved order for the steps below.
        String serial = "";
        for (String number : new String[] {"PO1", "PO2"}) {
            Map<?, ?> saved = (Map<?, ?>) postJson("/api/delivery/saveData", Map.of("project_key", project,
                    "content", Map.of("purchase_order_number", number)), token).get("data");
            assertEquals(number, saved.get("order_number"));
            serial = (String) saved.get("serial_number");
        }
        assertEquals("Project KEY is required.", postJson("/api/delivery/page", Map.of(), token).get("message"));
        assertEquals(2, ((Map<?, ?>) postJson("/api/delivery/page", Map.of("project_key", project), token).get("data")).get("total"));

        postJson("/api/delivery/status/" + serial, Map.of("project_key", project, "status", "sent"), token);
        Map<?, ?> info = (Map<?, ?>) getJson("/api/delivery/info/" + serial + "?project_key=" + project, token).get("data");
        assertEquals("sent", info.get("status"));
        // The test expects two records for this serial after its save and status change.
        List<?> records = (List<?>) getJson("/api/order/record/" + serial, token).get("data");
        assertEquals(2, records.size());
        // Here content is sent as a JSON string rather than an object, and the new order starts in
        // status new.
        assertEquals("new", ((Map<?, ?>) postJson("/api/delivery/save/S-" + project, Map.of("project_key", project,
                "content", "{\"purchase_order_number\":\"PO3\"}"), token).get("data")).get("status"));
    }
}
