package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockMultipartFile;

class FileApiTest extends ApiTestBase {

    @Value("${app.install-dir}")
    String installDir;

    @Test
    void attachmentIsStoredAndReadBack() throws Exception {
        String token = login();
        Map<?, ?> uploaded = (Map<?, ?>) body(call(multipart("/api/file/upload/attachment/docs")
                .file(new MockMultipartFile("file", "a.xlsx", null, xlsx(List.of(List.of("Part"))))).param("projectKey", "P1")
                .header("Authorization", "Bearer " + token))).get("data");
        assertEquals("success", uploaded.get("upload_status"));
        assertEquals(List.of(Map.of("0", "Part")), getJson("/api/file/action/excelData/" + uploaded.get("file_uuid"), token).get("data"));
        assertEquals(400, body(call(multipart("/api/file/upload/attachment/docs").file(new MockMultipartFile("file", "a.exe", null, new byte[] {1}))
                .param("projectKey", "P1").header("Authorization", "Bearer " + token))).get("code"));
    }

    @Test
    void operateRequestsAreWrittenThenDelivered() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        Files.createDirectories(Path.of(installDir, "edi/project/operate"));
        Path delivery = Files.createDirectories(Path.of(installDir, "edi/project/delivery"));
        postJson("/api/project/config/updateConf/" + project, Map.of("config", "{\"operate-inbox-dir\":\"operate\"}"), token);

        assertEquals(true, postJson("/api/file/action/request/operate", Map.of("project_key", project, "action_type", "send-asn",
                "doc_serial_number", "D1,D2", "delivery_send", "true", "document_number", "DOC1"), token).get("data"));
        assertTrue(Files.exists(Path.of(installDir, "edi/project/operate/D2.xml")));
        String serial = jdbc.queryForObject("select max(serial_number) from cl_delivery_order where project_key = ?", String.class, project);

        assertEquals(true, postJson("/api/file/action/delivery", Map.of("project_key", project, "action_type", "send-inv", "serial_number", serial), token).get("data"));
        assertTrue(Files.readString(delivery.resolve("Order_" + serial + ".xml")).contains("<action_type>send-inv</action_type>"));
        assertEquals("Please add delivery details.", postJson("/api/file/action/delivery",
                Map.of("project_key", project, "action_type", "send-inv", "serial_number", "none"), token).get("message"));
    }

    @Test
    void importedReportIsConfirmedIntoTheUploadInbox() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        Path inbox = Files.createDirectories(Path.of(installDir, "edi/project/upload-report"));
        Map<?, ?> imported = (Map<?, ?>) body(call(multipart("/api/delivery/import-report")
                .file(new MockMultipartFile("file", project + ".csv", null, "a,b".getBytes())).param("projectKey", project)
                .header("Authorization", "Bearer " + token))).get("data");
        assertEquals(1, jdbc.queryForObject("select count(*) from cl_order_record where serial_number = ?", Integer.class, imported.get("serial_number")));
        assertEquals(true, postJson("/api/file/action/deliveryConfirm", Map.of("project_key", project, "action_type", "send-inv",
                "serial_number", imported.get("serial_number")), token).get("data"));
        assertTrue(Files.exists(inbox.resolve(project + ".csv")));
        assertEquals("file_uuid is empty.", postJson("/api/file/action/deliveryConfirm", Map.of("project_key", project,
                "action_type", "send-inv", "serial_number", "none"), token).get("message"));
    }
}
