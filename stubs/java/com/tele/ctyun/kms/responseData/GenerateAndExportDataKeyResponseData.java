/*
 * STAND-IN for the KMS SDK's GenerateAndExportDataKeyResponseData: the data key under its CMK
 * (CiphertextBlob) and wrapped under the caller's SM2 public key (ExportedDataKey), both Base64.
 */
package com.tele.ctyun.kms.responseData;

public class GenerateAndExportDataKeyResponseData {
    private final String ciphertextBlob;
    private final String exportedDataKey;

    public GenerateAndExportDataKeyResponseData(String ciphertextBlob, String exportedDataKey) {
        this.ciphertextBlob = ciphertextBlob;
        this.exportedDataKey = exportedDataKey;
    }

    public String getCiphertextBlob() {
        return ciphertextBlob;
    }

    public String getExportedDataKey() {
        return exportedDataKey;
    }
}
