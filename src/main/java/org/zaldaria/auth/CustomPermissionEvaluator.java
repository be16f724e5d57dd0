/*
 * Answers Spring Security hasPermission checks. Both overloads upper-case the target type and the
 * permission, then pass them to hasPrivilege, which looks through the caller's authorities for a
 * PermissionGrantedAuthority that grants the pair. A null authentication or target, or a
 * permission that is not a String, yields false.
 */
package org.zaldaria.auth;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class CustomPermissionEvaluator implements PermissionEvaluator {
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public boolean hasPermission(Authentication auth, Object targetDomainObject,
                                 Object permission) {
        if ((auth == null) || (targetDomainObject == null) || !(permission instanceof String)) {
            return false;
        }

        // In this overload the target object itself is read as the type name, so any non-String
        // target is denied.
        if (targetDomainObject instanceof String && permission instanceof String) {
            String targetType = ((String) targetDomainObject).toUpperCase();
            // Example: target "order" and permission "read" become ORDER and READ, which the
            // authority looks up as ORDER_READ.
            return hasPrivilege(auth, targetType, permission.toString().toUpperCase());
        }
        return false;
    }


    @Override
    public boolean hasPermission(Authentication auth, Serializable targetId,
                                 String targetType, Object permission) {
        // targetId takes no part in the decision; only the type name and the permission are
        // checked.
        if ((auth == null) || (targetType == null) || !(permission instanceof String)) {
            return false;
        }
        return hasPrivilege(auth, targetType.toUpperCase(),
                permission.toString().toUpperCase());
    }

    private boolean hasPrivilege(Authentication auth, String targetType,
                                 String permission) {
        // Authorities of other GrantedAuthority types are skipped, and the first one that grants
        // the pair ends the loop with true.
        for (GrantedAuthority grantedAuth : auth.getAuthorities()) {
            if (grantedAuth instanceof PermissionGrantedAuthority) {
                PermissionGrantedAuthority authority = (PermissionGrantedAuthority) grantedAuth;
                if (authority.hasPermission(targetType, permission)) {
                    return true;
                }
            }
        }
        return false;
    }
}
