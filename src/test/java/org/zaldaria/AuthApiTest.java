/*
 * Covers first-run initialization, login and token errors, the captcha, bearer checks on a
 * protected endpoint, and password reset with its lockout.
 */
package org.zaldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

class AuthApiTest extends ApiTestBase {

    @Test
    void firstRunLoginAndTokens() throws Exception {
        // Emptying the user tables, link rows first, makes the server report itself uninitialized,
        // so login() runs initialization again.
        jdbc.update("delete from cl_auth_user_role_relationship");
        jdbc.update("delete from cl_auth_user");
        jdbc.update("delete from cl_auth_account");
        assertEquals(false, body(call(get("/api/auth/initialize"))).get("data"));
        String token = login();
        assertNotNull(token);
        assertEquals("Is initialized.", postJson("/api/auth/initialize", Map.of("username", "x", "password", "y"), "").get("message"));

        assertEquals("Invalid username or password.",
                postJson("/api/auth/login", Map.of("username", ADMIN, "password", "wrong"), "").get("message"));
        // captchaId "none" names no issued captcha, so the code is refused even with correct
        // credentials.
        assertEquals("Invalid verification code.", postJson("/api/auth/login",
                Map.of("username", ADMIN, "password", PASSWORD, "captchaId", "none", "captcha", "abcd"), "").get("message"));
        assertNotNull(postJson("/api/auth/token", Map.of("username", ADMIN, "password", PASSWORD), "").get("access_token"));

        Map<?, ?> captcha = (Map<?, ?>) body(call(get("/api/auth/captcha"))).get("data");
        assertEquals(2, captcha.size());

        // The same request passes with the token, and is refused with 401 when the token is
        // altered or missing.
        assertEquals(200, call(post("/api/product/page").contentType(MediaType.APPLICATION_JSON).content("{}")
                .header("Authorization", "Bearer " + token)).getResponse().getStatus());
        assertEquals(401, call(post("/api/product/page").contentType(MediaType.APPLICATION_JSON).content("{}")
                .header("Authorization", "Bearer " + token + "x")).getResponse().getStatus());
        assertEquals(401, call(post("/api/product/page").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .getResponse().getStatus());
    }

    @Test
    void passwordResetNeedsMatchingNewPasswords() throws Exception {
        // A second account in role USER, given no permissions.
        String other = loginAs("resetter", "USER");
        // Its answer is not checked, but login() below must still succeed with PASSWORD, so
        // resetting another account's password through this token must not take effect.
        postJson("/api/auth/resetPassword", Map.of("username", ADMIN, "password", PASSWORD, "newPassword", "taken1", "reNewPassword", "taken1"), other);
        // Ten wrong current passwords lock the account, after which even the right one is answered
        // with the lock message.
        for (int i = 0; i < 10; i++) {
            postJson("/api/auth/resetPassword", Map.of("username", "resetter", "password", "guess" + i, "newPassword", "b1", "reNewPassword", "b1"), other);
        }
        assertEquals("Account locked, please try again in 10 minutes.", postJson("/api/auth/resetPassword",
                Map.of("username", "resetter", "password", PASSWORD, "newPassword", "b1", "reNewPassword", "b1"), other).get("message"));
        String token = login();
        assertNotNull(token);
        assertEquals("The new password does not match.", postJson("/api/auth/resetPassword",
                Map.of("username", ADMIN, "password", PASSWORD, "newPassword", "a1", "reNewPassword", "a2"), token).get("message"));
        // Changes the administrator's password for real; the finally block writes back a hash of
        // PASSWORD so later tests can still log in.
        postJson("/api/auth/resetPassword", Map.of("username", ADMIN, "password", PASSWORD, "newPassword", "secret2", "reNewPassword", "secret2"), token);
        try {
            assertNotNull(postJson("/api/auth/login", Map.of("username", ADMIN, "password", "secret2"), "").get("access_token"));
        } finally {
            jdbc.update("update cl_auth_account set password = ? where username = ?", new BCryptPasswordEncoder().encode(PASSWORD), ADMIN);
        }
    }
}
