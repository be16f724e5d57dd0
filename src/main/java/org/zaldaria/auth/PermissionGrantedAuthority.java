/*
 * A granted authority that carries an upper-cased role plus either an admin flag or a list of
 * TYPE_PERMISSION keys, which hasPermission checks.
 */
package org.zaldaria.auth;

import java.util.List;

import org.springframework.security.core.GrantedAuthority;

public class PermissionGrantedAuthority implements GrantedAuthority {
    private String role = "";
    private Boolean isAdmin = false;
    /**
     * Stays null for authorities built with the admin-flag constructor, which is why hasPermission
     * tests for null before reading it.
     */
    private List<String> permission = null;

    public PermissionGrantedAuthority(String role, List<String> permission) {
        // role must not be null, because toUpperCase is called on it.
        this.role = role.toUpperCase();
        this.permission = permission;
    }

    public PermissionGrantedAuthority(String role, boolean isAdmin) {
        this.role = role.toUpperCase();
        this.isAdmin = isAdmin;
    }

    public boolean hasPermission(String targetType, String permission) {
        // An admin authority passes every check without reading the list.
        if (isAdmin) return true;
        if (this.permission != null) {
            // Keys are joined with an underscore, so ORDER and READ give ORDER_READ; list entries
            // must match that exact upper-case form.
            String permissionKey = targetType + "_" + permission;
            if (this.permission.contains(permissionKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getAuthority() {
        return role;
    }
}
