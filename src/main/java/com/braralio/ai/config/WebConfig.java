package com.braralio.ai.config;

import com.braralio.ai.interceptor.ApiLogInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web MVC 配置类
 * 
 * <p>功能说明:</p>
 * <ul>
 *   <li>注册 API 日志拦截器</li>
 *   <li>配置拦截路径和排除路径</li>
 *   <li>拦截 /api/** 下的所有请求</li>
 *   <li>排除 WebSocket 路径</li>
 * </ul>
 * 
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {
    
    private static final Logger logger = LoggerFactory.getLogger(WebConfig.class);
    
    @Autowired
    private ApiLogInterceptor apiLogInterceptor;

    /**
     * 注册拦截器
     * 
     * <p>配置说明:</p>
     * <ul>
     *   <li>拦截路径: /api/**</li>
     *   <li>排除路径: /ws/** (WebSocket连接)</li>
     * </ul>
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(apiLogInterceptor)
            .addPathPatterns("/api/**")
            .excludePathPatterns(
                "/ws/**"
            );
    }
    
    /**
     * 配置 MultipartResolver
     * 
     * <p>参数由 MultipartConfigElement 提供</p>
     * 
     * @return MultipartResolver 文件上传解析器
     */
    @Bean
    public MultipartResolver multipartResolver() {
        // The resolver holds no limits itself. Sizes are enforced by the servlet container from
        // the MultipartConfigElement bean, so changing limits here has no effect.
        StandardServletMultipartResolver resolver = new StandardServletMultipartResolver();
        
        // 配置会自动从 MultipartConfigElement 中读取
        logger.info("MultipartResolver 已配置，将使用 MultipartConfigElement 中的设置");
        
        return resolver;
    }
}
