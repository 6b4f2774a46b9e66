/*
 * Posts JSON bodies to paths under one server and keeps a cookie session across calls in one
 * shared CookieManager. request sends the cookies stored for the target URL and records the
 * cookies from every reply. It turns 401, 403 and any other non-2xx status into an ApiException,
 * and otherwise returns the raw body bytes. post parses those bytes as JSON and treats any "code"
 * other than "1" as a failure. registerPhone and login first fetch an RSA public key from
 * /loginSalt through post, encrypt the password with it, then post the form on the same cookie
 * session. clearSession empties the store, so later requests go out without cookies.
 */
package com.alvitec.futures.demo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;

public final class ApiClient {
    /**
     * With a null store the manager keeps cookies in memory, and ACCEPT_ORIGINAL_SERVER only
     * accepts cookies whose domain matches the host that sent them.
     */
    private final CookieManager cookies =
            new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private final String server;

    public ApiClient(String server) {
        this.server = server;
    }

    public void clearSession() { cookies.getCookieStore().removeAll(); }

    public byte[] request(String path, JSONObject body) throws Exception {
        URL url = new URL(server + path);
        URI origin = url.toURI();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply lands in the non-2xx branch below and throws.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json,image/*");
        // The manager returns header names mapped to value lists for this origin, and each value
        // is added as its own request header.
        for (Map.Entry<String, List<String>> cookie : cookies.get(origin, Collections.emptyMap()).entrySet()) {
            for (String value : cookie.getValue()) connection.addRequestProperty(cookie.getKey(), value);
        }
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends a Content-Length equal to the UTF-8 byte count, so exactly
        // these bytes must be written.
        connection.setFixedLengthStreamingMode(payload.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            // Cookies are stored before the status checks, so even a 401 or 403 reply updates the
            // session.
            cookies.put(origin, connection.getHeaderFields());
            if (status == 401) throw new ApiException(status, "登录已过期，请重新登录");
            if (status == 403) throw new ApiException(status, "当前账号没有操作权限");
            if (status < 200 || status >= 300) {
                throw new ApiException(status, "服务响应异常（" + status + "），请稍后重试");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Responses are capped at 4 MiB.
                    if (collected.size() + count > 4 * 1024 * 1024) {
                        // The size check runs before each write, so a body of exactly 4,194,304
                        // bytes passes and one byte more throws with status -1.
                        throw new ApiException(-1, "服务返回的数据过大");
                    }
                    collected.write(buffer, 0, count);
                }
                return collected.toByteArray();
            }
        } finally {
            // Runs on the normal return and on every exception, including the status and size
            // errors.
            connection.disconnect();
        }
    }

    /**
     * optString turns a numeric 1 into "1" as well. A missing code yields "" and throws with
     * status 0, using the server's message or a default one.
     */
    public JSONObject post(String path, JSONObject body) throws Exception {
        JSONObject response = new JSONObject(new String(request(path, body), StandardCharsets.UTF_8));
        String code = response.optString("code");
        if (!"1".equals(code)) throw new ApiException(0, response.optString("message", "请求未完成"));
        return response;
    }

    public JSONObject registerPhone(String mobile, String password, String captcha,
                                    String invitationCode) throws Exception {
        // The server returns a Base64 X.509 RSA public key used to encrypt the password.
        String publicKey = post("/loginSalt", new JSONObject()).getString("data");
        // PKCS#1 v1.5 padding limits the plaintext to the key size minus 11 bytes, for example 245
        // bytes for a 2048-bit key, so a longer UTF-8 password makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        String encrypted = Base64.getEncoder().encodeToString(
                cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        return post("/registerPhone", new JSONObject()
                .put("mobile", mobile)
                .put("password", encrypted)
                .put("captcha", captcha)
                .put("invitationCode", invitationCode));
    }

    /**
     * Uses the same key fetch and encryption as registerPhone but returns only the "data" object,
     * and getJSONObject throws if it is missing.
     */
    public JSONObject login(String username, String password, String captcha) throws Exception {
        String publicKey = post("/loginSalt", new JSONObject()).getString("data");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        String encrypted = Base64.getEncoder().encodeToString(
                cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        return post("/login", new JSONObject()
                .put("username", username)
                .put("password", encrypted)
                .put("captcha", captcha)).getJSONObject("data");
    }

    /**
     * status holds the HTTP code, -1 for an oversized body, or 0 when the server answered 2xx with
     * a non-"1" code.
     */
    public static final class ApiException extends Exception {
        public final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }
}
