/*
 * Logs each request's URI and the response status, then passes the request on unchanged. As a
 * OncePerRequestFilter it runs at most once per request.
 */
package org.zaldaria.auth.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

public class CROSFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(CROSFilter.class);


    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        // The status is read before the chain runs, so it is the response's initial value, not the
        // final one.
        log.info("CROSFilter [" + response.getStatus() + "]" + request.getRequestURI());
        filterChain.doFilter(request, response);
    }
}
