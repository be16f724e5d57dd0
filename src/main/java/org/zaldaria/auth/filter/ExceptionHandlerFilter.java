/*
 * Wraps the rest of the filter chain so that any exception thrown downstream is logged and turned
 * into a 500 response instead of reaching the container.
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

public class ExceptionHandlerFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(ExceptionHandlerFilter.class);


    @Override
    public void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        log.info("ExceptionHandlerFilter[" + response.getStatus() + "]" + request.getRequestURI());
        try{
            // Exceptions from here are handled and not rethrown, so filters earlier in the chain
            // see a normal return.
            filterChain.doFilter(request, response);
        } catch (Exception e) {
            // log the failure and answer with an error status
            log.error("ExceptionHandlerFilter error", e);
            // A committed response has already sent its status and headers, so sendError cannot be
            // used; in that case the failure is only logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
