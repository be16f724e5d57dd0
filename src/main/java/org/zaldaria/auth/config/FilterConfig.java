/*
 * Registers AuthTokenFilter as a servlet filter for every URL. The filter is built by hand from
 * the JWTUtils and IGrantAuthorityHandler beans, which Lombok's constructor receives.
 */
package org.zaldaria.auth.config;

import lombok.AllArgsConstructor;
import org.zaldaria.auth.filter.AuthTokenFilter;
import org.zaldaria.auth.handler.IGrantAuthorityHandler;
import org.zaldaria.auth.utils.JWTUtils;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AllArgsConstructor
public class FilterConfig {

    private final JWTUtils jwtUtils;
    private final IGrantAuthorityHandler authorityHandler;

    @Bean
    public FilterRegistrationBean<AuthTokenFilter> permissionFilter() {
        FilterRegistrationBean<AuthTokenFilter> registrationBean = new FilterRegistrationBean<>();
        // The filter is created here with new rather than as a bean, so it gets its collaborators
        // only through this constructor call.
        registrationBean.setFilter(new AuthTokenFilter(jwtUtils, authorityHandler));
        registrationBean.addUrlPatterns("/*"); // 拦截所有请求
        return registrationBean;
    }
}
