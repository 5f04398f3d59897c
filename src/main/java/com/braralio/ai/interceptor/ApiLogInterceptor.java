/*
 * Writes one info log line when a request reaches its handler and another when the request
 * completes, both keyed by the request URI, so each call appears as a request/response pair; it
 * only reads the request and response and never blocks the call.
 */
package com.braralio.ai.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ApiLogInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ApiLogInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response,
                             Object handler) {

        String method = request.getMethod();
        String url = request.getRequestURI();
        // getRemoteAddr gives the address of the direct peer, so behind a proxy this is the
        // proxy's address.
        String ip = request.getRemoteAddr();

        log.info("【请求】 Method: {} | URL: {} | IP: {}", method, url, ip);

        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request,
                                HttpServletResponse response,
                                Object handler,
                                Exception ex) {

        String url = request.getRequestURI();
        int status = response.getStatus();

        log.info("【响应】 URL: {} | 状态码: {}", url, status);
    }
}
