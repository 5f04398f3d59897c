package com.braralio.ai.service;

import java.io.InputStream;

/**
 * OSS服务接口
 */
public interface OSSService {
    
    /**
     * 上传文件到OSS
     * 
     * @param bucketName 存储空间名称
     * @param objectName OSS对象名称
     * @param inputStream 文件输入流
     * @param contentLength 内容长度
     * @param contentType 内容类型
     * @return 文件访问URL
     */
    String uploadFile(String bucketName, String objectName, InputStream inputStream, long contentLength, String contentType);
    
    /**
     * 从OSS下载文件
     * 
     * @param bucketName 存储空间名称
     * @param objectName OSS对象名称
     * @return 文件输入流
     */
    InputStream downloadFile(String bucketName, String objectName);
    
    /**
     * 删除OSS文件
     * 
     * @param bucketName 存储空间名称
     * @param objectName OSS对象名称
     * @return 删除结果
     */
    boolean deleteFile(String bucketName, String objectName);
    
    /**
     * 检查文件是否存在
     * 
     * @param bucketName 存储空间名称
     * @param objectName OSS对象名称
     * @return 文件是否存在
     */
    boolean fileExists(String bucketName, String objectName);
    
    /**
     * 获取文件访问URL
     * 
     * @param bucketName 存储空间名称
     * @param objectName OSS对象名称
     * @return 文件访问URL
     */
    String getFileUrl(String bucketName, String objectName);
    
    /**
     * 生成预签名URL
     * 
     * @param bucketName 存储空间名称
     * @param objectName OSS对象名称
     * @param expirationSeconds 过期时间（秒）
     * @return 预签名URL
     */
    String generatePresignedUrl(String bucketName, String objectName, int expirationSeconds);
}
