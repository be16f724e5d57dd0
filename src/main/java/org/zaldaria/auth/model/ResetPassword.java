/*
 * The body of /api/auth/resetPassword: the current password and the new one typed twice.
 */
package org.zaldaria.auth.model;

import lombok.Data;

@Data
public class ResetPassword {
    private String username;
    private String password;
    private String newPassword;
    private String reNewPassword;
}
