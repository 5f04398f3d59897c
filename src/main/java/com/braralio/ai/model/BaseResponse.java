/*
 * A generic envelope that pairs a string status code and message with a typed payload. success
 * fixes the code to "200" and the message to "success", while error takes the caller's code and
 * message and leaves data null. The no-arg constructor and setters let a serializer fill or read
 * instances.
 */
package com.braralio.ai.model;

/**
 * 统一接口响应模型
 *
 * @param <T> 响应数据类型
 */
public class BaseResponse<T> {

    private String code;    // 响应码，"200" 表示成功
    private String msg;     // 响应消息
    private T data;         // 响应数据

    public BaseResponse() {}

    public BaseResponse(String code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 成功响应
     */
    public static <T> BaseResponse<T> success(T data) {
        return new BaseResponse<>("200", "success", data);
    }

    /**
     * 失败响应
     */
    public static <T> BaseResponse<T> error(String code, String msg) {
        // data is always null here, so the type parameter only has to match the caller's declared
        // return type.
        return new BaseResponse<>(code, msg, null);
    }

    // Getters and Setters
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
