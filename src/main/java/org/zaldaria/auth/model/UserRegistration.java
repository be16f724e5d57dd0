/*
 * The body of /api/auth/initialize: the first (admin) user's name and password.
 */
package org.zaldaria.auth.model;

import lombok.Data;

@Data
public class UserRegistration {
    private String username;
    private String password;
}
