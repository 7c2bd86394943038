/*
 * STAND-IN part of the KMS SDK client: what the two responses share, data, or null with an error
 * code and message.
 */
package com.tele.ctyun.kms;

public abstract class KmsResponse<T> {
    private final T data;
    private final String errorCode;
    private final String msg;

    protected KmsResponse(T data, String errorCode, String msg) {
        this.data = data;
        this.errorCode = errorCode;
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return msg;
    }
}
