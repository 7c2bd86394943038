/*
 * STAND-IN part of the KMS SDK client: what the two request classes share, the operation that
 * names the URL path, the JSON body that their setters fill, and the wrapping key's setters.
 */
package com.tele.ctyun.kms;

import cn.hutool.json.JSONObject;

public abstract class KmsRequest {
    final String operation;
    protected final JSONObject body = new JSONObject();

    protected KmsRequest(String operation) {
        this.operation = operation;
    }

    public void setPublicKeyBlob(String publicKeyBlob) {
        body.set("PublicKeyBlob", publicKeyBlob);
    }

    public void setWrappingKeySpec(String wrappingKeySpec) {
        body.set("WrappingKeySpec", wrappingKeySpec);
    }

    public void setWrappingAlgorithm(String wrappingAlgorithm) {
        body.set("WrappingAlgorithm", wrappingAlgorithm);
    }
}
