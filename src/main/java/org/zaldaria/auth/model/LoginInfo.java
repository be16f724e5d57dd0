/*
 * The body of /api/auth/login: username, password (RSA-encrypted when the server has a key) and,
 * after failed attempts, the captcha id and the code the user read from it.
 */
package org.zaldaria.auth.model;

import lombok.Data;

@Data
public class LoginInfo {
    private String username;
    private String password;
    private String captchaId;
    private String captcha;
}
