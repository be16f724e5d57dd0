/*
 * Starts an embedded LDAP directory from ldap-users.ldif on a free port, then checks both the LDAP
 * connection-test endpoint and a login that is verified against that directory. The test writes an
 * ldap-typed account, user and role straight into the auth tables, switches LDAP on in the SYSTEM
 * setting, logs in with the directory password, and always switches LDAP off again in a finally
 * block, so later tests that share the setting log in locally.
 */
package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.TestPropertySource;

/** Logs an LDAP-typed account in against an in-memory directory that holds ldap-users.ldif. */
@TestPropertySource(properties = {"spring.ldap.embedded.base-dn=dc=erp,dc=test",
        "spring.ldap.embedded.ldif=classpath:ldap-users.ldif", "spring.ldap.embedded.port=0"})
class LdapLoginTest extends ApiTestBase {

    // Port 0 makes the embedded server pick a free port, and the port it chose is read back
    // through this property.
    @Value("${local.ldap.port}")
    int ldapPort;

    @Test
    void ldapAccountLogsInWithItsDirectoryPassword() throws Exception {
        String token = login();
        String url = "ldap://localhost:" + ldapPort;
        assertEquals(0, postJson("/api/setting/ldap/test", Map.of("ldap_url", url, "ldap_base", "dc=erp,dc=test"), token).get("code"));
        // Nothing listens on port 1, so the test endpoint reports a failed connection instead of
        // an error code.
        assertEquals("Connection failed", postJson("/api/setting/ldap/test", Map.of("ldap_url", "ldap://localhost:1"), token).get("message"));

        // Rows from an earlier run are removed child first, role links before users, so the
        // inserts below do not hit duplicates.
        jdbc.update("delete from cl_auth_user_role_relationship where user_id in (select id from cl_auth_user where openid = 'ldapuser')");
        jdbc.update("delete from cl_auth_user where openid = 'ldapuser'");
        jdbc.update("delete from cl_auth_account where openid = 'ldapuser'");
        // The stored password is only a dash, so a successful login with ldapsecret can only come
        // from the directory.
        jdbc.update("insert into cl_auth_account (openid, username, password, type, enable) values ('ldapuser', 'ldapuser', '-', 'ldap', 1)");
        jdbc.update("insert into cl_auth_user (openid, email, nickname, type, active) values ('ldapuser', 'ldapuser', 'ldapuser', 'ldap', '1')");
        // Links the new user to the USER role, looked up by name rather than by a fixed id.
        jdbc.update("insert into cl_auth_user_role_relationship (user_id, role_id) select u.id, r.id from cl_auth_user u, cl_auth_role r"
                + " where u.openid = 'ldapuser' and r.name = 'USER'");
        // With the user search filter (uid={0}), the login name fills {0} when the user is
        // searched under ou=people.
        postJson("/api/setting/put/system?name=SYSTEM", Map.of("ldap_enabled", "1", "ldap_url", url, "ldap_base", "dc=erp,dc=test",
                "ldap_user_search_base", "ou=people", "ldap_user_search_filter", "(uid={0})"), token);
        try {
            assertNotNull(postJson("/api/auth/login", Map.of("username", "ldapuser", "password", "ldapsecret"), "").get("access_token"));
            assertEquals("Invalid username or password.", postJson("/api/auth/login", Map.of("username", "ldapuser", "password", "wrong"), "").get("message"));
        } finally {
            postJson("/api/setting/put/system?name=SYSTEM", Map.of("ldap_enabled", "0"), token);
        }
    }
}
