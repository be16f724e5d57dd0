/*
 * Drives the upgrade script runner, the serial counter and the log download, writing files into
 * the install directory the server reads.
 */
package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

class ApplicationApiTest extends ApiTestBase {

    @Value("${app.install-dir}")
    String installDir;

    @Test
    void upgradeRunsNewerScriptsOnceAndSerialsCountUp() throws Exception {
        String token = login();
        // With no recorded version, the test expects both scripts below to count as newer and to
        // run in version order: 1.0 creates the probe table and 1.2 fills it.
        jdbc.update("delete from cl_settings where setting_key = 'db_version'");
        Path upgrade = Files.createDirectories(Path.of(installDir, "config/sql/upgrade"));
        Files.writeString(upgrade.resolve("upgrade_1.0.sql"), "create table if not exists upgrade_probe (id int);");
        Files.writeString(upgrade.resolve("upgrade_1.2.sql"), "insert into upgrade_probe values (2);");
        try {
            assertEquals(0, postJson("/api/application/script/upgrade", Map.of(), token).get("code"));
            assertEquals(2, jdbc.queryForObject("select id from upgrade_probe", Integer.class));
            // The recorded version becomes the highest script's, and a second call with nothing
            // newer finds no work.
            assertEquals("1.2", jdbc.queryForObject("select setting_value from cl_settings where setting_key = 'db_version'", String.class));
            assertEquals("The current version does not require an upgrade.", postJson("/api/application/script/upgrade", Map.of(), token).get("message"));
            // A script can also be a folder; its second file fails, and the test expects the first
            // file's insert to be undone as well.
            Path folder = Files.createDirectories(upgrade.resolve("upgrade_1.3.sql"));
            Files.writeString(folder.resolve("a.sql"), "insert into upgrade_probe values (3);");
            Files.writeString(folder.resolve("b.sql"), "insert into no_such_table values (3);");
            postJson("/api/application/script/upgrade", Map.of(), token);
            assertEquals(0, jdbc.queryForObject("select count(*) from upgrade_probe where id = 3", Integer.class));
        } finally {
            jdbc.update("drop table if exists upgrade_probe");
            jdbc.update("delete from cl_settings where setting_key = 'db_version'");
        }

        // A random type starts a fresh counter, which answers "1" then "2" as text.
        String type = UUID.randomUUID().toString();
        assertEquals("1", ((Map<?, ?>) postJson("/api/application/serial/" + type, Map.of(), token).get("data")).get("serial_value"));
        assertEquals("2", ((Map<?, ?>) postJson("/api/application/serial/" + type, Map.of(), token).get("data")).get("serial_value"));
    }

    @Test
    void logsComeZipped() throws Exception {
        String token = login();
        Files.writeString(Files.createDirectories(Path.of(installDir, "logs")).resolve("erp.log"), "started");
        // Read through call(), as the answer is zip bytes rather than JSON.
        byte[] zip = call(post("/api/application/logs/download").header("Authorization", "Bearer " + token)).getResponse().getContentAsByteArray();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertEquals("erp.log", entries.getNextEntry().getName());
        }
    }
}
