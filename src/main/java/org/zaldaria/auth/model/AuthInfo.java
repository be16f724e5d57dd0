/*
 * The body of /api/auth/token: an API caller's username and plain password.
 */
package org.zaldaria.auth.model;

import lombok.Data;

@Data
public class AuthInfo {
    private String username;
    private String password;
}
