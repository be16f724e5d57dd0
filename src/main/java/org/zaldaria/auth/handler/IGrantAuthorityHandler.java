/*
 * Contract for turning an authenticated account into an application user and a role name into a
 * granted authority.
 */
package org.zaldaria.auth.handler;

import org.zaldaria.auth.model.AuthUser;
import org.zaldaria.auth.model.User;
import org.zaldaria.auth.service.UserService;
import org.springframework.security.core.GrantedAuthority;

public interface IGrantAuthorityHandler {
    User grantAuthority(AuthUser user, UserService userService);
    GrantedAuthority buildAuthority(String role);
}
