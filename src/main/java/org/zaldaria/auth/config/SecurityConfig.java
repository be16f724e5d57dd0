/*
 * The security setup: stateless, no CSRF or sessions. Login, token, captcha, initialize, logout,
 * the public settings and the public key are open, as is the API document when app.show-api-doc is
 * set; every other request needs a valid token, which AuthTokenFilter reads. Method checks such as
 * hasPermission('BASIC', 'ALL') go through CustomPermissionEvaluator.
 */
package org.zaldaria.auth.config;

import jakarta.servlet.DispatcherType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.zaldaria.auth.CustomPermissionEvaluator;
import org.zaldaria.auth.filter.AuthTokenFilter;
import org.zaldaria.auth.filter.CROSFilter;
import org.zaldaria.auth.filter.ExceptionHandlerFilter;
import org.zaldaria.auth.handler.IGrantAuthorityHandler;
import org.zaldaria.auth.utils.JWTUtils;

@Configuration
@EnableMethodSecurity
public class SecurityConfig {

    private static final String[] OPEN_PATHS = {
            "/api/auth/login", "/api/auth/token", "/api/auth/captcha", "/api/auth/initialize", "/api/auth/logout",
            "/api/setting/pub/**", "/api/application/public-key", "/error"
    };
    private static final String[] API_DOC_PATHS = {"/v3/api-docs/**", "/swagger-ui/**", "/swagger-ui.html"};

    @Value("${app.show-api-doc:false}")
    private boolean showApiDoc;

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, JWTUtils jwtUtils,
                                                   IGrantAuthorityHandler authorityHandler) throws Exception {
        http.csrf(csrf -> csrf.disable())
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> {
                    // The Mono bodies the controllers return finish in an async dispatch, which was
                    // already authorized on its way in; errors are answered as they are.
                    auth.dispatcherTypeMatchers(DispatcherType.ASYNC, DispatcherType.ERROR).permitAll();
                    auth.requestMatchers(OPEN_PATHS).permitAll();
                    if (showApiDoc) {
                        auth.requestMatchers(API_DOC_PATHS).permitAll();
                    }
                    auth.anyRequest().authenticated();
                })
                .exceptionHandling(ex -> ex.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
                .addFilterBefore(new ExceptionHandlerFilter(), UsernamePasswordAuthenticationFilter.class)
                .addFilterBefore(new CROSFilter(), UsernamePasswordAuthenticationFilter.class)
                .addFilterBefore(new AuthTokenFilter(jwtUtils, authorityHandler), UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }

    @Bean
    public static MethodSecurityExpressionHandler methodSecurityExpressionHandler() {
        DefaultMethodSecurityExpressionHandler handler = new DefaultMethodSecurityExpressionHandler();
        handler.setPermissionEvaluator(new CustomPermissionEvaluator());
        return handler;
    }

    @Bean
    public BCryptPasswordEncoder bCryptPasswordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
