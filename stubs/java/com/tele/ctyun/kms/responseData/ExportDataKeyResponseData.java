/*
 * STAND-IN for the KMS SDK's ExportDataKeyResponseData: the data key wrapped under the caller's
 * SM2 public key (ExportedDataKey), Base64.
 */
package com.tele.ctyun.kms.responseData;

public class ExportDataKeyResponseData {
    private final String exportedDataKey;

    public ExportDataKeyResponseData(String exportedDataKey) {
        this.exportedDataKey = exportedDataKey;
    }

    public String getExportedDataKey() {
        return exportedDataKey;
    }
}
