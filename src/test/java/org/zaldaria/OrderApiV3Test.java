/*
 * Inserts one document order, then calls the v3 file endpoints with the project key as a query
 * parameter: exporting an unknown order number answers code 2001, while exporting ORD1 returns a
 * serial_identifier, and asking its status answers code 1050.
 */
package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class OrderApiV3Test extends ApiTestBase {

    @Test
    void exportOrderIntoProjectInboxThenAskItsStatus() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        // The random UUID fills both serial_number and project_key, so the row is unique to this
        // run.
        jdbc.update("insert into cl_document_order (serial_number, project_key, document_number, order_number, status, create_at)"
                + " values (?, ?, 'DOC1', 'ORD1', 'new', now())", project, project);
        assertEquals(2001, v3("/export/order/NONE", project, token).get("code"));

        Map<?, ?> exported = (Map<?, ?>) v3("/export/order/ORD1", project, token).get("data");
        assertEquals(1050, v3("/status/order/" + exported.get("serial_identifier"), project, token).get("code"));
    }

    /**
     * Every v3 call is a GET under /api/v3/file with project_key appended as a query parameter.
     */
    private Map<String, Object> v3(String path, String project, String token) throws Exception {
        return getJson("/api/v3/file" + path + "?project_key=" + project, token);
    }
}
