/*
 * Activates a software license against a remote key-management endpoint, then keeps it alive with
 * periodic heartbeats, and reports the outcome as a process-wide flag. Credentials are decrypted
 * once at class load into a shared map. getInstance reads the machine UUID and signs a request
 * with hmac. With no local authorization file it activates directly; with one, it checks the
 * file's recorded UUID before activating again. A successful activation writes a Base64 JSON file
 * under keyFilePath, sets GLOBAL_FLAG and schedules heartbeats whose failures are counted until
 * the flag is cleared, so getGlobalFlag stays false until getInstance has succeeded.
 */
package cn.com.torbenia.api;

import cn.hutool.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import brimeren.BrimeRenUtils;

/**
 * KMS sdk 单例实现类 入口函数
 * 激活成功后 GLOBAL_FLAG 置为 true
 */
public class KmsSecurityManager {


    /**
     * Filled by the static initializer with four decrypted credential strings, under the names
     * that getInstance and getHTTPRequest look up; nothing writes to it afterwards.
     */
    private static Map<String, String> initMap = new HashMap<>();

    static {
        String ctyun_eop_ak = "lSQkjUzNwN+6B3I41naLu5pUKHQtUGDQrxc25NSVP6SZwsjLnmItWZnjECW2hXLK";
        String ctyun_eop_sk = "+v6hem0BrUPDTTcM5/A0TbulM9Re8s4UFK3qGfd/L/+ZwsjLnmItWZnjECW2hXLK";
        String accessKey = "6beAQ5IAajNsSgBek50MeaB3vnZXIvz9hpnvNnaBBpfHhrkWqmTiGXfuZUI3ePHV";
        String securityKey = "W+WnlakTDkhcMJ9OT7Ts34oiw8cQcIu5t3wsCfImX5qZwsjLnmItWZnjECW2hXLK";
        String key = "zaL0kS3WMiD2ET9Rrd8dxw==";
        try {
            // Each constant is Base64-decoded and decrypted with the same decoded key, using SM4
            // in ECB mode with no padding and an empty IV, and the result is read as UTF-8 text.
            initMap.put("ctyun_eop_ak", new String(BrimeRenUtils.symmetricDecryption(Base64.getDecoder().decode(key), "Ctyun_SM4/ECB/NoPadding", new byte[0], Base64.getDecoder().decode(ctyun_eop_ak)), StandardCharsets.UTF_8));
            initMap.put("ctyun_eop_sk", new String(BrimeRenUtils.symmetricDecryption(Base64.getDecoder().decode(key), "Ctyun_SM4/ECB/NoPadding", new byte[0], Base64.getDecoder().decode(ctyun_eop_sk)), StandardCharsets.UTF_8));
            initMap.put("accessKey", new String(BrimeRenUtils.symmetricDecryption(Base64.getDecoder().decode(key), "Ctyun_SM4/ECB/NoPadding", new byte[0], Base64.getDecoder().decode(accessKey)), StandardCharsets.UTF_8));
            initMap.put("securityKey", new String(BrimeRenUtils.symmetricDecryption(Base64.getDecoder().decode(key), "Ctyun_SM4/ECB/NoPadding", new byte[0], Base64.getDecoder().decode(securityKey)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // An unchecked exception thrown from a static initializer surfaces as
            // ExceptionInInitializerError, so a failed decryption leaves the whole class unusable.
            throw new RuntimeException(e);
        }

    }

    // 定义全局唯一标志（线程安全，静态共享）
    private static AtomicInteger heartbeatFailureCount = new AtomicInteger(0);
    /**
     * Exceptions in the heartbeat also raise the counter, so after seven failed calls a single
     * non-ACTIVE reply brings it to 8 and clears the flag.
     */
    private static final int MAX_FAILURE_COUNT = 8;
    private static final String activeLicense ="https://eop.ctyun.cn:443/ctcloud/KeyManagementService/encryptSoftware/activeLicense";
    private static final String heartReport = "https://eop.ctyun.cn:443/ctcloud/KeyManagementService/encryptSoftware/heartReport";
    /**
     * Set to true only by a successful activation or an ACTIVE heartbeat, and set back to false
     * only once the failure count reaches MAX_FAILURE_COUNT.
     */
    private static AtomicBoolean GLOBAL_FLAG = new AtomicBoolean(false);
    /**
     * Having one thread means heartbeat runs never overlap, and each successful activation adds
     * another repeating task to it; its default threads are non-daemon, so a scheduled task keeps
     * the JVM from exiting.
     */
    private static final ScheduledExecutorService HEARTBEAT_SCHEDULER = Executors.newSingleThreadScheduledExecutor();


    // 私有构造函数，保证单例
    private KmsSecurityManager() {

    }

    public static boolean getGlobalFlag() {
        return GLOBAL_FLAG.get();
    }
    private static KmsSecurityManager kmsSecurityManager = null;
    public static KmsSecurityManager getInstance( String license,String keyFilePath) throws Exception {
        // Null when the OS is unsupported or the command yields no usable line; that null then
        // goes into the request body and the file comparison.
        String systemUUID = getSystemUUID();
        HashMap<String, String> header = new HashMap<>();
        header.put("ctyun-eop-ak", initMap.get("ctyun_eop_ak"));
        header.put("ctyun-eop-sk", initMap.get("ctyun_eop_sk"));
        header.put("accessKey", initMap.get("accessKey"));
        String date = getCurrentFormattedTime();
        header.put("requestDate",date);
        header.put("uri","/encryptSoftware/activeLicense");

        // The signed payload holds the same two fields that getHTTPRequest later sends, so the
        // signature covers the body the server receives.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("softwareId", systemUUID);
        jsonObject.put("license", license);
        String body = jsonObject.toString();

        // 本地不存在证书
        if (!FileUtils.isFileExists(keyFilePath + "\\","KMSAuthorization.key")) {
            header.put("uri","/encryptSoftware/activeLicense");
            String hmac = hmac(header, body,initMap.get("securityKey"));
            // An HTTP 200 status alone is not accepted: isSuccess also requires the response body
            // to contain "200".
            Response httpRequest = getHTTPRequest(activeLicense, systemUUID, license, hmac, getCurrentFormattedTime());
            if (httpRequest.code() == 200) {
                isSuccess(license, keyFilePath, systemUUID, hmac, httpRequest);
            }else {
                try {
                    // A non-200 reply that has a body throws with the server's text; a non-200
                    // reply without a body throws nothing here, and the method goes on to return
                    // the instance.
                    if (null != httpRequest && null != httpRequest.body()) {
                        throw new RuntimeException("Activation failed"+httpRequest.body().string());
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }else {
            // 存在
            header.put("uri","/encryptSoftware/heartReport");
            // Signed for the heartbeat uri; this value is handed to startHeartbeatTask and reused
            // unchanged by every later heartbeat.
            String hmac = hmac(header, body,initMap.get("securityKey"));

            // 读取本地授权文件并解码
            byte[] bytes = null;
            JSONObject localFileJson =null;
            try {
                bytes = FileUtils.FileToBytes(keyFilePath + "\\KMSAuthorization.key");
                localFileJson = new JSONObject(new String(Base64.getDecoder().decode(bytes)));
            } catch (Exception e1) {
                header.put("uri","/encryptSoftware/activeLicense");
                String hmac1 = hmac(header, body,initMap.get("securityKey"));
                Response httpRequest = getHTTPRequest(activeLicense, systemUUID, license, hmac1, getCurrentFormattedTime());
                if (httpRequest.code() == 200) {
                    isSuccess(license, keyFilePath, systemUUID, hmac, httpRequest);
                }else {
                    try {
                        if (httpRequest.body() != null) {
                            throw new RuntimeException("Activation failed"+httpRequest.body().string());
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Re-activation runs only when the file decoded and its recorded SystemUUID equals
            // this machine's; a file written on another machine ends in the RuntimeException
            // below.
            if (localFileJson != null && localFileJson.get("SystemUUID").equals(systemUUID)) {
                header.put("uri","/encryptSoftware/activeLicense");
                String hmac1 = hmac(header, body,initMap.get("securityKey"));
                Response httpRequest = getHTTPRequest(activeLicense, systemUUID, license, hmac1, getCurrentFormattedTime());
                if (httpRequest.code() == 200) {
                    String responseBody = httpRequest.body().string();
                    JSONObject jsonObject1 = new JSONObject();
                    // Success means the body text contains "200"; the file is then rewritten with
                    // License and SystemUUID as Base64-encoded JSON, and a heartbeat task is
                    // started.
                    if (responseBody.contains("200")) {
                        GLOBAL_FLAG.set(true);
                        jsonObject1.put("License", license);
                        jsonObject1.put("SystemUUID", systemUUID);
                        FileUtils.FileFromBytes(Base64.getEncoder().encode(jsonObject1.toString().getBytes()), keyFilePath + "\\KMSAuthorization.key");
                        startHeartbeatTask(systemUUID, license,hmac);
                    }else {
                        throw new RuntimeException("Activation failed"+responseBody);
                    }
                }else {
                    try {
                        if (httpRequest.body() != null) {
                            throw new RuntimeException("Activation failed"+httpRequest.body().string());
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

            }else {
                throw new RuntimeException("KMS authorization file does not exist ! ");
            }
        }
        // Reached only when no exception was thrown; every call repeats the network activation,
        // and only the object itself is cached.
        if (null == kmsSecurityManager) {
            kmsSecurityManager = new KmsSecurityManager();
        }
        return kmsSecurityManager;
    }

    /**
     * Reads the response body once, since an OkHttp body can be consumed only once, and on success
     * sets the flag, writes the authorization file and starts the heartbeat; a missing body or one
     * without "200" throws with that text.
     */
    private static void isSuccess(String license, String keyFilePath, String systemUUID, String hmac, Response httpRequest) throws IOException {
        String responseBody = null;
        if (null != httpRequest.body()) {
            responseBody = httpRequest.body().string();
        }
        JSONObject jsonObject1 = new JSONObject();
        if (responseBody!=null && responseBody.contains("200")) {
            GLOBAL_FLAG.set(true);
            jsonObject1.put("License", license);
            jsonObject1.put("SystemUUID", systemUUID);
            FileUtils.FileFromBytes(Base64.getEncoder().encode(jsonObject1.toString().getBytes()), keyFilePath + "\\KMSAuthorization.key");
            startHeartbeatTask(systemUUID, license,hmac);
        } else {
            throw new RuntimeException("Activation failed : " + responseBody);
        }
    }

    /**
     * Builds a new client on every call, with a 10-second connect timeout and 30-second read and
     * write timeouts. Credentials, the date and the signature travel as headers, and the body
     * carries only softwareId and license. Network IOExceptions are rethrown as RuntimeException,
     * and the caller reads the body of the returned Response.
     */
    private static Response getHTTPRequest(String url, String softwareId, String license, String hmac, String requestDate) {
        // 创建OkHttpClient实例
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)      // 连接超时
                .readTimeout(30,TimeUnit.SECONDS)          // 读取超时
                .writeTimeout(30,TimeUnit.SECONDS )         // 写入超时
                .build();

        // 构建请求体
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("softwareId", softwareId);
        jsonObject.put("license", license);
        String jsonBody = jsonObject.toString();

        // 创建请求
        RequestBody requestBody = RequestBody.create(
                jsonBody,
                MediaType.get("application/json; charset=utf-8")
        );

        // 构建请求对象
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("ctyun-eop-ak", initMap.get("ctyun_eop_ak"))
                .addHeader("ctyun-eop-sk", initMap.get("ctyun_eop_sk"))
                .addHeader("accessKey", initMap.get("accessKey"))
                .addHeader("requestDate", requestDate)
                .addHeader("hmac", hmac)
                .build();



        // 执行请求并获取响应
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            // 处理网络错误
            throw new RuntimeException("HTTP request failed: " + e.getMessage(), e);
        }
    }

    /**
     * Runs wmic on Windows or dmidecode on Unix-like systems and returns the first qualifying
     * output line in upper case, or null on an unsupported OS, when no line qualifies, or on any
     * exception.
     */
    private static String getSystemUUID() {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            String command;
            
            if (os.contains("win")) {
                // Windows 系统
                command = "wmic csproduct get uuid";
            } else if (os.contains("nix") || os.contains("nux") || os.contains("mac")) {
                // Linux/Unix/macOS 系统
                command = "dmidecode -s system-uuid";
            } else {
                System.err.println("Unsupported operating system: " + os);
                return null;
            }
            
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Skips blank lines, header lines containing "UUID" and lines of 10 characters or
                // fewer; for example, wmic's "UUID" header is dropped and the 36-character value
                // line below it is returned.
                if (!line.isEmpty() && !line.contains("UUID") && line.length() > 10) {
                    return line.toUpperCase();
                }
            }
            
            // 等待命令执行完成
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                System.err.println("Command execution failed with exit code: " + exitCode);
            }
            
        } catch (Exception e) {
            System.err.println("Failed to get system UUID: " + e.getMessage());
        }
        return null;
    }


    /**
     * HMAC-SHA256 over the UTF-8 message, keyed with the UTF-8 secret and Base64-encoded; any
     * failure is printed and an empty string is returned.
     */
    private static String sha256_HMAC(String message, String secret) {
        String hash = "";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] bytes = sha256_HMAC.doFinal(message.getBytes(StandardCharsets.UTF_8));
            hash = Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            System.out.println("Error HmacSHA256 ===========" + e.getMessage());
        }
        return hash;
    }
    /**
     * Base64 of the MD5 digest of the UTF-8 text; it returns null only when MD5 is unavailable.
     */
    private static String toMD5Base64(String contentMD5Source) {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(contentMD5Source.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest();
        return Base64.getEncoder().encodeToString(digest);
    }

    /**
     * Builds the signing string: the body's JSON fields plus accessKey are sorted by key and their
     * values joined with newlines. For example, softwareId A, license L and accessKey K sort to
     * accessKey, license, softwareId, giving "K\nL\nA". That string's MD5 in Base64 is joined with
     * requestDate and uri by newlines, and the result is HMAC'd with securityKey.
     */
    private static String hmac(HashMap<String, String> header, String body, String securityKey) {
        String uri = header.get("uri");
        String accessKey = header.get("accessKey");
        String requestDate = header.get("requestDate");
        JSONObject mjson = new JSONObject(body);
        mjson.put("accessKey", accessKey);
        Set<String> keyset = mjson.keySet();
        // keys排序
        Set<String> sortSet = new TreeSet<>(String::compareTo);
        sortSet.addAll(keyset);
        // 拼装
        String valueString = "";
        for (String s : sortSet) {
            if (valueString.isEmpty()) {
                valueString = valueString + mjson.get(s);
            } else {

                valueString = valueString + "\n" + mjson.get(s);
            }
        }
        String md5 = toMD5Base64(valueString);
        String newValueString = md5 + "\n" + requestDate + "\n" + uri;
        String hmac = sha256_HMAC(newValueString, securityKey);
        return hmac;
    }

    /**
     * Produces a date such as "Tue, 04 Jun 2024 10:15:30 CST" in English day and month names, in
     * the CST time zone, for the requestDate header and the signature.
     */
    private static String getCurrentFormattedTime() {
        // 定义日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        // 设置时区为 CST
        sdf.setTimeZone(TimeZone.getTimeZone("CST"));
        // 获取当前时间并格式化
        return sdf.format(new Date());
    }

    /**
     * 心跳接口静默提交
     * 每次心跳失败本地计数 +1 超过约定阈值直接置否
     */
    private static void startHeartbeatTask(String systemUUID, String license, String hmac) {
        // Runs at once, then every 6 hours, with a fresh requestDate but the signature captured at
        // activation. The catch is needed because an exception escaping a scheduleAtFixedRate task
        // would cancel all later runs. An exception only raises the counter; only a non-ACTIVE
        // status can clear the flag.
        HEARTBEAT_SCHEDULER.scheduleAtFixedRate(() -> {
            try {
                Response httpRequest = getHTTPRequest(heartReport, systemUUID, license, hmac, getCurrentFormattedTime());
                String responseBody = httpRequest.body().string();
                // 解析返回内容
                JSONObject jsonResponse = new JSONObject(responseBody);
                // The heartbeat reply is expected to carry returnObj.status; a missing returnObj
                // throws and is counted by the catch below.
                JSONObject returnObj = jsonResponse.getJSONObject("returnObj");
                String status = returnObj.getStr("status");
                if ("ACTIVE".equals(status)) {
                    // 状态为生效，重置计数，GLOBAL_FLAG为true
                    heartbeatFailureCount.set(0);
                    GLOBAL_FLAG.set(true);
                } else {
                    // 其他状态，检测累计次数，达到8次GLOBAL_FLAG置false
                    heartbeatFailureCount.incrementAndGet();
                    if (heartbeatFailureCount.get()  >= MAX_FAILURE_COUNT) {
                        GLOBAL_FLAG.set(false);
                    }
                }
            }catch (Exception e){
                heartbeatFailureCount.incrementAndGet();
            }
        },0, 6, TimeUnit.HOURS);
    }

}
