/*
 * Reads the "Authorization: Bearer <token>" header, and for a valid token puts the token's user,
 * with the permission-bearing authorities of its roles, into the security context. A missing,
 * malformed or expired token leaves the request unauthenticated.
 */
package org.zaldaria.auth.filter;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;
import org.zaldaria.auth.handler.IGrantAuthorityHandler;
import org.zaldaria.auth.model.User;
import org.zaldaria.auth.utils.JWTUtils;

/**
 * Runs once per request, ahead of Spring's username-password filter. It verifies the bearer token
 * through JWTUtils and turns each role name in the token into an authority through
 * IGrantAuthorityHandler. It then sets a User built from the claims as the authenticated
 * principal. It never answers a request itself: the authorization rules that run later decide what
 * happens to a request left without authentication.
 */
public class AuthTokenFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(AuthTokenFilter.class);
    /**
     * Case-sensitive, and the trailing space is part of the match, so "bearer abc", or "Bearer"
     * with nothing after it, is ignored.
     */
    private static final String BEARER = "Bearer ";

    private final JWTUtils jwtUtils;
    private final IGrantAuthorityHandler authorityHandler;

    public AuthTokenFilter(JWTUtils jwtUtils, IGrantAuthorityHandler authorityHandler) {
        this.jwtUtils = jwtUtils;
        this.authorityHandler = authorityHandler;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        // A missing header gives null, which StringUtils.startsWith treats as no match, so the
        // request goes on unauthenticated.
        if (StringUtils.startsWith(header, BEARER)) {
            try {
                // Drops the seven-character prefix and trims the rest, so "Bearer  abc " yields
                // "abc".
                Claims claims = jwtUtils.getClaimsFromToken(header.substring(BEARER.length()).trim());
                List<GrantedAuthority> authorities = new ArrayList<>();
                for (Object role : claims.get("role", List.class)) {
                    authorities.add(authorityHandler.buildAuthority(role.toString()));
                }
                User user = new User();
                user.setId(claims.get("id", Integer.class));
                user.setName(claims.getSubject());
                user.setNickName(claims.get("nickName", String.class));
                user.setActive(claims.get("active", String.class));
                user.setAuthorities(authorities);
                // The credentials are null because the verified token is the proof; this
                // three-argument constructor marks the authentication as already authenticated.
                SecurityContextHolder.getContext().setAuthentication(
                        new UsernamePasswordAuthenticationToken(user, null, authorities));
            } catch (JwtException | IllegalArgumentException ex) {
                // The failure is only logged, so the request continues with no authentication set.
                log.info("Rejected token for {}: {}", request.getRequestURI(), ex.getMessage());
            }
        }
        // Reached in every case, so a request to an open path still works when it carries a bad
        // token.
        filterChain.doFilter(request, response);
    }
}
