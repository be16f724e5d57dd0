/*
 * Issues and reads the signed JWT access tokens. A token carries the user's openid as subject, its
 * id, nickname, active flag and role names, and expires EXPIRATION_TIME after issue. The HMAC key
 * is made when the server starts, so tokens are valid until they expire or the server restarts.
 */
package org.zaldaria.auth.utils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;
import org.zaldaria.auth.model.User;

@Component
public class JWTUtils {

    /**
     * Two hours in milliseconds.
     */
    public static final long EXPIRATION_TIME = 2 * 60 * 60 * 1000L;

    private final SecretKey key = Jwts.SIG.HS512.key().build();

    public String generateToken(User user) {
        Date now = new Date();
        List<String> roles = user.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList();
        return Jwts.builder()
                .claim("role", roles)
                .claim("id", user.getId())
                .claim("nickName", user.getNickName())
                .claim("active", user.getActive())
                .subject(user.getName())
                .issuedAt(now)
                .expiration(new Date(now.getTime() + EXPIRATION_TIME))
                .signWith(key)
                .compact();
    }

    public long getExpirationTime() {
        return EXPIRATION_TIME;
    }

    /**
     * The token's claims; throws a JwtException when the token is malformed, forged or expired.
     */
    public Claims getClaimsFromToken(String token) {
        return Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
    }

    public Date getExpirationDateFromToken(String token) {
        return getClaimsFromToken(token).getExpiration();
    }
}
