/*
 * Tests the file endpoints end to end: attachment upload and reading it back as sheet rows, export
 * request files, reading files by path, operate and delivery requests written as XML into project
 * folders, import of a report and its confirmation into the upload inbox, and spreadsheet export
 * and batch confirmation of document orders. Each test uses the install directory, read through
 * @Value, to create the folders the server writes into and to check the files it leaves there.
 */
package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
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
        // Sheet rows come back as maps keyed by column index as text, so the single cell Part is
        // under key "0".
        assertEquals(List.of(Map.of("0", "Part")), getJson("/api/file/action/excelData/" + uploaded.get("file_uuid"), token).get("data"));
        // A file type outside the accepted ones is refused with code 400 in the JSON body, not in
        // the HTTP status.
        assertEquals(400, body(call(multipart("/api/file/upload/attachment/docs").file(new MockMultipartFile("file", "a.exe", null, new byte[] {1}))
                .param("projectKey", "P1").header("Authorization", "Bearer " + token))).get("code"));
    }

    @Test
    void exportRequestsAndShownFilesStayInsideTheirFolders() throws Exception {
        String token = login();
        String serial = UUID.randomUUID().toString();
        // The request is written as serial.xml under export-report, with the ids text escaped for
        // XML, so A&B is stored as A&amp;B.
        assertEquals(true, postJson("/api/file/export", Map.of("project_key", "P1", "action_type", "export", "serial_identifier", serial, "ids", "A&B"), token).get("data"));
        Path request = Path.of(installDir, "edi/project/export-report", serial + ".xml");
        assertTrue(Files.readString(request).contains("<ids>A&amp;B</ids>"));
        // A serial with a ../ prefix, which would place the file outside export-report, is
        // refused.
        assertEquals("Invalid serial identifier.", postJson("/api/file/export", Map.of("project_key", "P1", "action_type", "export",
                "serial_identifier", "../" + serial, "ids", "1"), token).get("message"));
        // Reading a file inside the install directory answers 200, while a temporary file
        // elsewhere answers 500.
        assertEquals(200, call(post("/api/file/show/data").contentType(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + token)
                .content(JSON.writeValueAsString(Map.of("file_path", request.toString())))).getResponse().getStatus());
        Path outside = Files.createTempFile("outside", ".txt");
        assertEquals(500, call(post("/api/file/show/data").contentType(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + token)
                .content(JSON.writeValueAsString(Map.of("file_path", outside.toString())))).getResponse().getStatus());
    }

    @Test
    void operateRequestsAreWrittenThenDelivered() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        Files.createDirectories(Path.of(installDir, "edi/project/operate"));
        Path delivery = Files.createDirectories(Path.of(installDir, "edi/project/delivery"));
        // The project's config names operate as its operate inbox, resolved under edi/project
        // where the test created the folder.
        postJson("/api/project/config/updateConf/" + project, Map.of("config", "{\"operate-inbox-dir\":\"operate\"}"), token);

        // Two comma-separated document serials are sent, and the test expects a file for the
        // second, D2.xml, in that inbox.
        assertEquals(true, postJson("/api/file/action/request/operate", Map.of("project_key", project, "action_type", "send-asn",
                "doc_serial_number", "D1,D2", "delivery_send", "true", "document_number", "DOC1"), token).get("data"));
        assertTrue(Files.exists(Path.of(installDir, "edi/project/operate/D2.xml")));
        // The delivery action below needs a delivery order of this project, and the test takes the
        // highest serial as that order.
        String serial = jdbc.queryForObject("select max(serial_number) from cl_delivery_order where project_key = ?", String.class, project);

        assertEquals(true, postJson("/api/file/action/delivery", Map.of("project_key", project, "action_type", "send-inv", "serial_number", serial), token).get("data"));
        // The delivery file is named Order_ plus the serial and carries the requested action type.
        assertTrue(Files.readString(delivery.resolve("Order_" + serial + ".xml")).contains("<action_type>send-inv</action_type>"));
        // An unknown serial is answered with a request for delivery details.
        assertEquals("Please add delivery details.", postJson("/api/file/action/delivery",
                Map.of("project_key", project, "action_type", "send-inv", "serial_number", "none"), token).get("message"));
    }

    @Test
    void importedReportIsConfirmedIntoTheUploadInbox() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        Path inbox = Files.createDirectories(Path.of(installDir, "edi/project/upload-report"));
        // Importing the CSV creates an order record under the returned serial; confirming it
        // places the file in upload-report under its original name.
        Map<?, ?> imported = (Map<?, ?>) body(call(multipart("/api/delivery/import-report")
                .file(new MockMultipartFile("file", project + ".csv", null, "a,b".getBytes())).param("projectKey", project)
                .header("Authorization", "Bearer " + token))).get("data");
        assertEquals(1, jdbc.queryForObject("select count(*) from cl_order_record where serial_number = ?", Integer.class, imported.get("serial_number")));
        assertEquals(true, postJson("/api/file/action/deliveryConfirm", Map.of("project_key", project, "action_type", "send-inv",
                "serial_number", imported.get("serial_number")), token).get("data"));
        assertTrue(Files.exists(inbox.resolve(project + ".csv")));
        // A serial with no imported file is answered with the empty file_uuid message.
        assertEquals("file_uuid is empty.", postJson("/api/file/action/deliveryConfirm", Map.of("project_key", project,
                "action_type", "send-inv", "serial_number", "none"), token).get("message"));
    }

    @Test
    void singleItemOrderIsExportedAndItsConfirmationRefusedOnceReceived() throws Exception {
        String token = login();
        String project = UUID.randomUUID().toString();
        // The order is inserted directly with one plan item of quantity 4 and status RECEIVED,
        // which the batch confirmation below refuses.
        jdbc.update("insert into cl_document_order (serial_number, project_key, mapping_doc, status) values (?, ?, ?, 'RECEIVED')", project, project,
                "<Order><Detail_Items><Detail_Item_Loop><Plan_Items><Plan_Item_Loop><Discrete_Quantity>4</Discrete_Quantity></Plan_Item_Loop>"
                + "</Plan_Items></Detail_Item_Loop></Detail_Items></Order>");
        byte[] sheet = call(post("/api/file/action/orders/unconfirmed").contentType(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + token)
                .content(JSON.writeValueAsString(Map.of("project_key", project, "action_type", "ack", "serial_identifier", "s", "ids", project))))
                .getResponse().getContentAsByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(sheet))) {
            // Row 1 is the second sheet row, below the first; column 7 holds the plan item
            // quantity, read back as the number 4.0.
            assertEquals(4.0, workbook.getSheetAt(0).getRow(1).getCell(7).getNumericCellValue());
        }
        // Mapping XML that cannot be parsed makes the export fail with status 500.
        jdbc.update("insert into cl_document_order (serial_number, project_key, mapping_doc, status) values (?, ?, '<Order><broken', 'RECEIVED')",
                project + "-bad", project);
        assertEquals(500, call(post("/api/file/action/orders/unconfirmed").contentType(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + token)
                .content(JSON.writeValueAsString(Map.of("project_key", project, "action_type", "ack", "serial_identifier", "s", "ids", project + "-bad"))))
                .getResponse().getStatus());
        // The sheet's first row is the serial_number heading, and the second names the RECEIVED
        // order.
        Map<?, ?> confirm = (Map<?, ?>) body(call(multipart("/api/file/action/order-batch-confirm").file(new MockMultipartFile("file", "o.xlsx", null,
                xlsx(List.of(List.of("serial_number"), List.of(project))))).param("projectKey", project).header("Authorization", "Bearer " + token))).get("data");
        assertEquals("The order has been confirmed. Please do not perform the same operation again.", confirm.get("error"));
    }
}
