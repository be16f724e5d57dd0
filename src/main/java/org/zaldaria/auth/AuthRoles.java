/*
 * Gathers role names as upper-case string constants, the same case PermissionGrantedAuthority
 * stores its role in.
 */
package org.zaldaria.auth;

//所有角色
public class AuthRoles {
    public static final String ANONYMOUS = "ANONYMOUS";

    public static final String ADMIN = "ADMIN";
    public static final String USER = "USER";

    public static final String PURCHASE = "PURCHASE";
    public static final String DELIVERY = "DELIVERY";

    public static final String EMPLOYEE = "EMPLOYEE";
    public static final String LAWYER = "LAWYER";
    public static final String MANAGER = "MANAGER";
}
