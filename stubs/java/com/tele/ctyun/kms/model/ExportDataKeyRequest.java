/*
 * STAND-IN for the KMS SDK's ExportDataKeyRequest: the data key in CiphertextBlob, exported
 * wrapped under PublicKeyBlob.
 */
package com.tele.ctyun.kms.model;

import com.tele.ctyun.kms.KmsRequest;

public class ExportDataKeyRequest extends KmsRequest {

    public ExportDataKeyRequest() {
        super("ExportDataKey");
    }

    public void setCiphertextBlob(String ciphertextBlob) {
        body.set("CiphertextBlob", ciphertextBlob);
    }
}
