package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Aliyun OSS SDK's OSSClient with putObject only. The object is sent as a plain
 * HTTP PUT to {endpoint}/{bucket}/{key}, signed the OSS way (Authorization "OSS ak:signature",
 * x-oss-security-token), so any OSS-like server, such as the cloud stand-in, can take it.
 */
public class OSSClient {
    private final String endpoint;
    private final OSSFederationCredentialProvider credentialProvider;

    public OSSClient(Context context, String endpoint, OSSFederationCredentialProvider credentialProvider) {
        this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        this.credentialProvider = credentialProvider;
    }

    public void putObject(PutObjectRequest request) throws ClientException, ServiceException {
        OSSFederationToken token = credentialProvider.getFederationToken();
        File file = new File(request.getUploadFilePath());
        String resource = "/" + request.getBucketName() + "/" + request.getObjectKey();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String contentType = "application/octet-stream";
        String toSign = "PUT\n\n" + contentType + "\n" + date + "\n"
                + "x-oss-security-token:" + token.getSecurityToken() + "\n" + resource;
        HttpURLConnection connection = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token.getTempSK().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            connection = (HttpURLConnection) new URL(endpoint + resource).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Date", date);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("x-oss-security-token", token.getSecurityToken());
            connection.setRequestProperty("Authorization", "OSS " + token.getTempAK() + ":" + signature);
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                String body = readAll(connection.getErrorStream());
                throw new ServiceException(status, body, element(body, "Code"));
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException(e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The text of the first &lt;name&gt; element of an OSS error body, or "" when absent. */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }
}
