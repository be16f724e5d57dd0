/*
 * The signed-in user as the security context holds it: id, openid (name), nickname, active flag
 * and the authorities granted from its roles.
 */
package org.zaldaria.auth.model;

import java.util.List;

import lombok.Data;

import org.springframework.security.core.GrantedAuthority;

@Data
public class User {
    private int id;
    private String name;
    private String nickName;
    private String active;
    private List<GrantedAuthority> authorities;
}
