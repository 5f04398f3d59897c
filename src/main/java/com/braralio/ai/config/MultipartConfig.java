/*
 * Builds the servlet multipart limits as the primary bean: 500 MB per file, 500 MB per whole
 * request, and a 2 KB threshold above which upload parts are written to disk; it then logs the
 * values.
 */
package com.braralio.ai.config;

import javax.servlet.MultipartConfigElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.MultipartConfigFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.util.unit.DataSize;

/**
 * 文件上传配置类
 * 
 * <p>功能说明：</p>
 * <ul>
 *   <li>单文件最大 500MB</li>
 *   <li>总请求最大 500MB</li>
 *   <li>文件大小阈值 2KB（小于此值的文件保存在内存中，大于此值的保存在磁盘）</li>
 *   <li>临时文件位置使用系统默认临时目录</li>
 * </ul>
 * 
 * <p>配置优先级：</p>
 * <ol>
 *   <li>@Primary 标注确保此配置优先于其他配置</li>
 *   <li>MultipartConfigElement 会自动被 StandardServletMultipartResolver 使用</li>
 * </ol>
 * 
 * <p>注意事项：</p>
 * <ul>
 *   <li>大文件会临时保存到磁盘，确保有足够的磁盘空间</li>
 *   <li>如果文件小于 2KB，会直接在内存中处理</li>
 * </ul>
 * 
 */
@Configuration
public class MultipartConfig {
    
    private static final Logger logger = LoggerFactory.getLogger(MultipartConfig.class);
    
    /**
     * 单文件最大大小：500MB
     */
    private static final long MAX_FILE_SIZE_MB = 500;
    
    /**
     * 总请求最大大小：500MB
     */
    private static final long MAX_REQUEST_SIZE_MB = 500;
    
    /**
     * 配置文件上传参数
     * 
     * @return MultipartConfigElement 文件上传配置元素
     */
    @Bean
    @Primary
    public MultipartConfigElement multipartConfigElement() {
        // DataSize.ofMegabytes uses binary units, so 500 becomes 500 × 1024 × 1024 = 524,288,000
        // bytes for both limits, and the 2 KB threshold is 2,048 bytes.
        MultipartConfigFactory factory = new MultipartConfigFactory();
        
        // 1. 设置单文件最大大小 (500MB)
        factory.setMaxFileSize(DataSize.ofMegabytes(MAX_FILE_SIZE_MB));
        
        // 2. 设置总请求最大大小 (500MB)
        factory.setMaxRequestSize(DataSize.ofMegabytes(MAX_REQUEST_SIZE_MB));
        
        // 3. 设置文件大小阈值 (2KB)
        // 小于此值的文件保存在内存中，大于此值的保存到磁盘
        factory.setFileSizeThreshold(DataSize.ofKilobytes(2));
        
        // 创建配置元素
        MultipartConfigElement configElement = factory.createMultipartConfig();
        
        // 记录配置信息
        logger.info("========== 文件上传配置已生效 ==========");
        // These lines repeat the constants. The 2KB threshold is a literal both here and in the
        // setter above, so changing it means editing both places together.
        logger.info("maxFileSize: {}MB", MAX_FILE_SIZE_MB);
        logger.info("maxRequestSize: {}MB", MAX_REQUEST_SIZE_MB);
        logger.info("fileSizeThreshold: 2KB");
        logger.info("========================================");
        
        return configElement;
    }
}
