/*
 * Turns an authenticated account into the application's user view and Spring Security authorities.
 * grantAuthority looks the account's openid up in the user table and copies roles only for an
 * active user. buildAuthority turns a role name into a permission-bearing authority and caches
 * results in a static map shared by all instances.
 */
package org.zaldaria.auth.handler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.zaldaria.auth.PermissionGrantedAuthority;
import org.zaldaria.auth.model.AuthUser;
import org.zaldaria.auth.model.Permission;
import org.zaldaria.auth.model.Role;
import org.zaldaria.auth.model.User;
import org.zaldaria.auth.model.UserEntity;
import org.zaldaria.auth.service.PermissionService;
import org.zaldaria.auth.service.UserService;
import org.zaldaria.common.utils.Utilities;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class GrantAuthorityHandler implements IGrantAuthorityHandler {
    // cache of built authorities, keyed by upper-cased role name
    public static Hashtable<String, GrantedAuthority> AUTHORITY_CACHE = new Hashtable<>();
    private final PermissionService permissionService;

    public User grantAuthority(AuthUser user, UserService userService) {

        String openId = user.getOpenid();
        UserEntity crmUser = userService.getByOpenId(openId);
        // Defaults describe an unknown or inactive user: id 0, the openid as name, and active "0".
        // Only the branch below overwrites them.
        User returnUser = new User();
        returnUser.setId(0);
        returnUser.setName(user.getOpenid());
        returnUser.setNickName(user.getUsername());
        returnUser.setActive("0");
        List<GrantedAuthority> authorities = new ArrayList<>();
        /// 只有crm用户才赋予权限
        if (crmUser != null && "1".equals(crmUser.getActive())) {
            // Only a CRM user whose active flag is exactly "1" gets roles; any other flag, or no
            // user row, leaves the list empty, so active "2" yields id 0 and no authorities.
            for (Role role : crmUser.getRoles()) {
                // Each role name becomes a plain SimpleGrantedAuthority here; the
                // permission-bearing form comes from buildAuthority.
                authorities.add(new SimpleGrantedAuthority(role.getName()));
            }
            returnUser.setId(crmUser.getId());
            returnUser.setName(crmUser.getOpenid());
            returnUser.setNickName(crmUser.getNickname());
            returnUser.setActive(crmUser.getActive());
        }
        returnUser.setAuthorities(authorities);
        return returnUser;

    }

    public GrantedAuthority buildAuthority(String role) {
        // The key is upper-cased, so "admin" and "Admin" share one cache entry, while the
        // permission lookup below still uses the name as given. A null role throws
        // NullPointerException here.
        String key = role.toUpperCase();

        if (AUTHORITY_CACHE.containsKey(key)) {

            return AUTHORITY_CACHE.get(key);
        }
        GrantedAuthority authority;
        // ADMIN in any letter case gets an authority built with the flag true instead of a
        // permission list, and is cached at once.
        if (Utilities.equalsIgnoreCase(role, "ADMIN")) {
            authority = new PermissionGrantedAuthority(role, true);
            AUTHORITY_CACHE.put(key, authority);
        } else {
            try {
                List<Permission> entities = permissionService.selectByRole(role);
                if (entities != null) {
                    List<String> permissions = entities.stream().map(e -> e.getPermission()).collect(Collectors.toList());

                    authority = new PermissionGrantedAuthority(role, permissions);
                } else {
                    // With no result list the role maps to an ANONYMOUS authority, and that
                    // fallback is cached under the requested role's key.
                    List<String> permissions = new ArrayList<>();
                    permissions.add("ANONYMOUS");
                    permissions.add("ANONYMOUS_ALL");
                    authority = new PermissionGrantedAuthority("ANONYMOUS", permissions);
                }
                AUTHORITY_CACHE.put(key, authority);
            } catch (Exception ex) {
                // A lookup failure also yields the ANONYMOUS authority, but it is not cached, so
                // the next call for the same role queries again.
                List<String> permissions = new ArrayList<>();
                permissions.add("ANONYMOUS");
                permissions.add("ANONYMOUS_ALL");
                authority = new PermissionGrantedAuthority("ANONYMOUS", permissions);
            }
        }
        return authority;
    }

    public GrantAuthorityHandler(final PermissionService permissionService) {
        this.permissionService = permissionService;
    }
}
