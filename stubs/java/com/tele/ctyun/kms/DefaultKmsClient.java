/*
 * STAND-IN for the KMS SDK's DefaultKmsClient, which no registry serves. httpPost sends the request
 * as JSON by HTTP POST to http://<ipport>/<operation>, with ak and sk as headers, and reads the
 * JSON answer {"data": ..., "errorCode": ..., "msg": ...}; data is null when the server refuses
 * or can't be reached.
 */
package com.tele.ctyun.kms;

import cn.hutool.json.JSONObject;
import com.tele.ctyun.kms.model.ExportDataKeyRequest;
import com.tele.ctyun.kms.model.GenerateAndExportDataKeyRequest;
import com.tele.ctyun.kms.response.ExportDataKeyResponse;
import com.tele.ctyun.kms.response.GenerateAndExportDataKeyResponse;
import com.tele.ctyun.kms.responseData.ExportDataKeyResponseData;
import com.tele.ctyun.kms.responseData.GenerateAndExportDataKeyResponseData;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DefaultKmsClient {
    private final DefaultProfile profile;
    private final OkHttpClient client = new OkHttpClient();

    public DefaultKmsClient(DefaultProfile profile) {
        this.profile = profile;
    }

    public GenerateAndExportDataKeyResponse httpPost(GenerateAndExportDataKeyRequest request) {
        JSONObject answer = post(request);
        JSONObject data = answer.getJSONObject("data");
        return new GenerateAndExportDataKeyResponse(data == null ? null
                : new GenerateAndExportDataKeyResponseData(data.getStr("CiphertextBlob"), data.getStr("ExportedDataKey")),
                answer.getStr("errorCode"), answer.getStr("msg"));
    }

    public ExportDataKeyResponse httpPost(ExportDataKeyRequest request) {
        JSONObject answer = post(request);
        JSONObject data = answer.getJSONObject("data");
        return new ExportDataKeyResponse(data == null ? null
                : new ExportDataKeyResponseData(data.getStr("ExportedDataKey")),
                answer.getStr("errorCode"), answer.getStr("msg"));
    }

    private JSONObject post(KmsRequest request) {
        Request httpRequest = new Request.Builder()
                .url("http://" + profile.ipport + "/" + request.operation)
                .addHeader("ak", profile.ak)
                .addHeader("sk", profile.sk)
                .post(RequestBody.create(request.body.toString(), MediaType.get("application/json; charset=utf-8")))
                .build();
        try (Response response = client.newCall(httpRequest).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            return new JSONObject().set("errorCode", "RequestFailed").set("msg", e.getMessage());
        }
    }
}
