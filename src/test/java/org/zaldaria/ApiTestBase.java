/*
 * Shared base for the API tests: it builds a fresh install directory with the schema script,
 * report folders and one report definition, and points app.install-dir at it. Tests get a bearer
 * token from login() or loginAs(), then send requests through postJson or getJson, which complete
 * asynchronous answers in call() and parse the JSON body into a map. The database is not reset
 * between tests, so the helpers tolerate rows left by earlier runs.
 */
package org.zaldaria;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * Runs the whole server against the local PostgreSQL of application.yml, with an install
 * directory in a temporary folder that holds the schema as the first-run script. Requests go
 * through the real security filters; answers given as Mono are awaited.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ApiTestBase {
    /**
     * login() creates and uses this administrator, and accounts made by loginAs share the same
     * password.
     */
    protected static final String ADMIN = "admin";
    protected static final String PASSWORD = "secret1";
    /**
     * One mapper writes request bodies and reads answers into plain maps, so JSON numbers arrive
     * as Integer and nested objects as maps.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate jdbc;

    /**
     * Evaluated before the Spring context is built, so the server sees this directory from its
     * first read of app.install-dir; the source schema path is relative, so tests must run from
     * the project root.
     */
    @DynamicPropertySource
    static void installDir(DynamicPropertyRegistry registry) throws Exception {
        Path dir = Files.createTempDirectory("erp-test");
        Files.createDirectories(dir.resolve("config/sql"));
        Files.copy(Path.of("src/main/resources/db/schema.sql"), dir.resolve("config/sql/init-script.sql"));
        Files.createDirectories(dir.resolve("config/report"));
        Files.createDirectories(dir.resolve("edi/project/export-report"));
        Files.writeString(dir.resolve("config/report/prod.json"), "{\"id\":\"prod\",\"table\":\"cl_product\","
                + "\"sql\":\"select project_key, vendor_number from cl_product\",\"primaryKey\":\"project_key,vendor_number\","
                + "\"schemas\":[{\"key\":\"vendor_number\",\"title\":\"Vendor\"}],\"externalSchema\":{}}");
        registry.add("app.install-dir", dir::toString);
    }

    /**
     * When the controller answers asynchronously, the first perform only starts the request and
     * its result holds no answer yet; asyncDispatch replays it to collect the finished response,
     * while synchronous answers are returned as they are.
     */
    protected MvcResult call(RequestBuilder request) throws Exception {
        MvcResult result = mvc.perform(request).andReturn();
        return result.getRequest().isAsyncStarted() ? mvc.perform(asyncDispatch(result)).andReturn() : result;
    }

    /**
     * Fails on any answer that is not a JSON object, such as the log zip, which callers therefore
     * read through call() directly.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> body(MvcResult result) throws Exception {
        return JSON.readValue(result.getResponse().getContentAsString(), Map.class);
    }

    protected Map<String, Object> postJson(String url, Object content, String token) throws Exception {
        return body(call(post(url).contentType(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + token)
                .content(JSON.writeValueAsString(content))));
    }

    protected Map<String, Object> getJson(String url, String token) throws Exception {
        return body(call(get(url).header("Authorization", "Bearer " + token)));
    }

    /** An .xlsx file whose first sheet holds the given rows of text cells. */
    protected static byte[] xlsx(List<List<String>> rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The workbook is closed only after writing, and the bytes are taken from the stream
        // afterwards; rows may differ in length, and list row r lands in sheet row r, counting
        // from zero.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    row.createCell(c).setCellValue(rows.get(r).get(c));
                }
            }
            workbook.write(out);
        }
        return out.toByteArray();
    }

    /** Sets up the administrator on first run, then logs in as it and gives the access token. */
    protected String login() throws Exception {
        // Initialization is requested only while no user exists; after it, AuthApiTest expects a
        // second request to be answered with "Is initialized.".
        if (jdbc.queryForObject("select count(*) from cl_auth_user", Integer.class) == 0) {
            call(post("/api/auth/initialize").contentType(MediaType.APPLICATION_JSON)
                    .content(JSON.writeValueAsString(Map.of("username", ADMIN, "password", PASSWORD))));
        }
        return (String) postJson("/api/auth/login", Map.of("username", ADMIN, "password", PASSWORD), "").get("access_token");
    }

    /** Adds the account name (password PASSWORD) in the one role given, which also gets the permissions, and gives its access token. */
    protected String loginAs(String name, String role, String... permissions) throws Exception {
        // Called first so the administrator is created while the user table may still be empty;
        // adding this account first would make login() skip initialization.
        login();
        // The new id is one above the highest existing id; on conflict do nothing drops the insert
        // when it clashes with an existing row, and the id is then read back by name either way.
        jdbc.update("insert into cl_auth_role (id, name) select max(id) + 1, ? from cl_auth_role on conflict do nothing", role);
        Integer roleId = jdbc.queryForObject("select id from cl_auth_role where name = ?", Integer.class, role);
        for (String permission : permissions) {
            jdbc.update("insert into cl_auth_permission (role_id, permission) select ?, ? where not exists "
                    + "(select 1 from cl_auth_permission where role_id = ? and permission = ?)", roleId, permission, roleId, permission);
        }
        // Old rows for this name are removed so a rerun can insert the account and user again.
        jdbc.update("delete from cl_auth_account where openid = ?", name);
        jdbc.update("delete from cl_auth_user where openid = ?", name);
        jdbc.update("insert into cl_auth_account (openid, username, password, type, enable) values (?, ?, ?, 'account', 1)",
                name, name, new BCryptPasswordEncoder().encode(PASSWORD));
        Integer userId = jdbc.queryForObject("insert into cl_auth_user (openid, nickname, type, active) values (?, ?, 'account', '1') returning id",
                Integer.class, name, name);
        jdbc.update("insert into cl_auth_user_role_relationship (user_id, role_id) values (?, ?)", userId, roleId);
        return (String) postJson("/api/auth/login", Map.of("username", name, "password", PASSWORD), "").get("access_token");
    }
}
