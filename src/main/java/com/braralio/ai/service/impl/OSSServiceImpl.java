/*
 * Spring service that opens one Aliyun OSS client at startup from the injected endpoint and access
 * keys, and shares it across every call. It shuts the client down when the bean is destroyed.
 * Upload and download failures are rethrown as RuntimeException, while delete and existence checks
 * log the failure and return false. Object URLs come from signing a short-lived URL and stripping
 * its query string, so uploadFile and getFileUrl both depend on generatePresignedUrl.
 */
package com.braralio.ai.service.impl;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.ObjectMetadata;
import com.braralio.ai.service.OSSService;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 阿里云OSS服务实现类
 */
@Service
public class OSSServiceImpl implements OSSService {

    private static final Logger logger = LoggerFactory.getLogger(OSSServiceImpl.class);

    /**
     * Falls back to the Shanghai endpoint when the property is absent. The two key properties have
     * no default here, so they must be configured for injection to succeed.
     */
    @Value("${aliyun.oss.endpoint:https://oss-cn-shanghai.aliyuncs.com}")
    private String endpoint;

    @Value("${aliyun.accessKeyId}")
    private String accessKeyId;

    @Value("${aliyun.accessKeySecret}")
    private String accessKeySecret;

    private OSS ossClient;

    @PostConstruct
    public void init() {
        // Runs after injection, so the three fields are already filled. Every other method uses
        // this one client and assumes init has run.
        ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
        logger.info("阿里云OSS客户端初始化成功: endpoint={}", endpoint);
    }

    @PreDestroy
    public void destroy() {
        if (ossClient != null) {
            ossClient.shutdown();
            logger.info("阿里云OSS客户端已关闭");
        }
    }

    @Override
    public String uploadFile(String bucketName, String objectName, InputStream inputStream, long contentLength, String contentType) {
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(contentLength);
            metadata.setContentType(contentType);
            // The returned URL is computed locally after the put, not read from the put's
            // response. A failure at any step is wrapped, with its message, in a RuntimeException.
            ossClient.putObject(bucketName, objectName, inputStream, metadata);
            String url = getFileUrl(bucketName, objectName);
            logger.info("上传文件到OSS成功: bucket={}, object={}, size={}", bucketName, objectName, contentLength);
            return url;
        } catch (Exception e) {
            logger.error("上传文件到OSS失败: bucket={}, object={}", bucketName, objectName, e);
            throw new RuntimeException("上传文件到OSS失败: " + e.getMessage(), e);
        }
    }

    @Override
    public InputStream downloadFile(String bucketName, String objectName) {
        try {
            // Returns the live object stream, which the caller must close to release the
            // underlying connection.
            return ossClient.getObject(bucketName, objectName).getObjectContent();
        } catch (Exception e) {
            logger.error("从OSS下载文件失败: bucket={}, object={}", bucketName, objectName, e);
            throw new RuntimeException("从OSS下载文件失败: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean deleteFile(String bucketName, String objectName) {
        try {
            ossClient.deleteObject(bucketName, objectName);
            logger.info("删除OSS文件成功: bucket={}, object={}", bucketName, objectName);
            return true;
        } catch (Exception e) {
            logger.error("删除OSS文件失败: bucket={}, object={}", bucketName, objectName, e);
            // Any failure gives false, so false alone does not say whether the cause was
            // permissions, a network error or something else.
            return false;
        }
    }

    @Override
    public boolean fileExists(String bucketName, String objectName) {
        try {
            return ossClient.doesObjectExist(bucketName, objectName);
        } catch (Exception e) {
            logger.error("检查OSS文件是否存在失败: bucket={}, object={}", bucketName, objectName, e);
            // On error this returns false, the same answer as for an absent object.
            return false;
        }
    }

    @Override
    public String getFileUrl(String bucketName, String objectName) {
        // 由SDK按endpoint生成对象地址（域名或路径风格），去掉签名参数即为访问URL
        String url = generatePresignedUrl(bucketName, objectName, 60);
        // A signed URL ending in ?Expires=...&Signature=... is cut at the first '?', leaving the
        // bare object address. The 60-second expiry never matters because the signature is
        // discarded. Opening that bare address without a signature works only for objects readable
        // without authentication.
        return url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
    }

    @Override
    public String generatePresignedUrl(String bucketName, String objectName, int expirationSeconds) {
        // Multiplying by 1000L makes the product a long, so large second counts do not overflow
        // int. For example, 3600 gives an expiry one hour from now.
        Date expiration = new Date(System.currentTimeMillis() + expirationSeconds * 1000L);
        URL url = ossClient.generatePresignedUrl(bucketName, objectName, expiration);
        return url.toString();
    }
}
