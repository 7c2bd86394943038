/*
 * STAND-IN for the KMS SDK's ExportDataKeyResponse: data, or null with an error code and message.
 */
package com.tele.ctyun.kms.response;

import com.tele.ctyun.kms.KmsResponse;
import com.tele.ctyun.kms.responseData.ExportDataKeyResponseData;

public class ExportDataKeyResponse extends KmsResponse<ExportDataKeyResponseData> {

    public ExportDataKeyResponse(ExportDataKeyResponseData data, String errorCode, String msg) {
        super(data, errorCode, msg);
    }
}
