/*
 * STAND-IN for the KMS SDK's GenerateAndExportDataKeyRequest: a new data key of KeySpec under the
 * CMK, exported wrapped under PublicKeyBlob.
 */
package com.tele.ctyun.kms.model;

import com.tele.ctyun.kms.KmsRequest;

public class GenerateAndExportDataKeyRequest extends KmsRequest {

    public GenerateAndExportDataKeyRequest() {
        super("GenerateAndExportDataKey");
    }

    public void setCmkUuid(String cmkUuid) {
        body.set("CmkUuid", cmkUuid);
    }

    public void setKeySpec(String keySpec) {
        body.set("KeySpec", keySpec);
    }
}
