/*
 * STAND-IN for the KMS SDK's GenerateAndExportDataKeyResponse: data, or null with an error code and message.
 */
package com.tele.ctyun.kms.response;

import com.tele.ctyun.kms.KmsResponse;
import com.tele.ctyun.kms.responseData.GenerateAndExportDataKeyResponseData;

public class GenerateAndExportDataKeyResponse extends KmsResponse<GenerateAndExportDataKeyResponseData> {

    public GenerateAndExportDataKeyResponse(GenerateAndExportDataKeyResponseData data, String errorCode, String msg) {
        super(data, errorCode, msg);
    }
}
