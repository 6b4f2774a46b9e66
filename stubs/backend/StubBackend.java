/*
 * Stand-in for the app's backend server, which can't be had here: a small working replacement on
 * the JDK's HTTP server, written from ApiClient's and the support chat's calls. Every endpoint takes
 * a POSTed JSON body and answers {code, message, data}, code "1" on success:
 * /loginSalt, /registerPhone and /login (RSA-encrypted passwords, keyed by a cookie session) and
 * /support/session, /support/send and /support/image. Everything is kept in memory. The stub never
 * issues a captcha, so it takes any.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubBackend {
    private final HttpServer server;
    /** Private RSA key of each cookie session, made by /loginSalt. */
    private final Map<String, PrivateKey> keys = new HashMap<>();
    /** Password of each registered mobile. */
    private final Map<String, String> accounts = new HashMap<>();
    /** Messages of each support session, oldest first. */
    public final Map<String, JSONArray> chats = new HashMap<>();
    private final Map<String, String> pictures = new HashMap<>();
    private long ids;

    /** Runs the stub on the port given, or the one the app's server setting names. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        new StubBackend(port);
        System.out.println("Stub backend on http://localhost:" + port);
    }

    public StubBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        int status = 200;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String cookie = cookie(exchange);
            Object data = null;
            switch (exchange.getRequestURI().getPath()) {
                case "/loginSalt": {
                    if (cookie == null) {
                        cookie = UUID.randomUUID().toString();
                        exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + cookie + "; Path=/");
                    }
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    KeyPair pair = generator.generateKeyPair();
                    keys.put(cookie, pair.getPrivate());
                    data = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
                    break;
                }
                case "/registerPhone": {
                    String mobile = body.optString("mobile");
                    String password = decrypt(cookie, body.optString("password"));
                    if (mobile.isEmpty() || password.isEmpty())
                        throw new Exception("请输入手机号和密码");
                    if (accounts.containsKey(mobile))
                        throw new Exception("该手机号已注册");
                    accounts.put(mobile, password);
                    data = new JSONObject().put("mobile", mobile);
                    break;
                }
                case "/login": {
                    String mobile = body.optString("username");
                    String password = decrypt(cookie, body.optString("password"));
                    if (!password.equals(accounts.get(mobile)))
                        throw new Exception("账号或密码错误");
                    data = new JSONObject().put("mobile", mobile);
                    break;
                }
                case "/support/session": {
                    String session = UUID.randomUUID().toString();
                    chats.put(session, new JSONArray());
                    data = new JSONObject().put("sessionId", session);
                    break;
                }
                case "/support/send": {
                    JSONArray chat = chat(body);
                    String requestId = body.optString("requestId");
                    boolean stored = false;
                    for (int i = 0; i < chat.length(); i++)
                        stored |= requestId.equals(chat.getJSONObject(i).optString("requestId"));
                    if (!stored) {
                        JSONObject message = new JSONObject().put("id", ++ids).put("requestId", requestId)
                                .put("content", body.optString("content"));
                        if (body.has("imageData")) {
                            message.put("imageId", "image-" + ids);
                            pictures.put("image-" + ids, body.getString("imageData"));
                        }
                        chat.put(message);
                    }
                    JSONArray after = new JSONArray();
                    for (int i = 0; i < chat.length(); i++)
                        if (chat.getJSONObject(i).getLong("id") > body.optLong("after"))
                            after.put(chat.getJSONObject(i));
                    data = after;
                    break;
                }
                case "/support/image": {
                    chat(body);
                    String image = pictures.get(body.optString("imageId"));
                    if (image == null)
                        throw new Exception("图片不存在");
                    data = new JSONObject().put("imageData", image);
                    break;
                }
                default:
                    status = 404;
            }
            reply.put("code", "1").put("message", "成功").put("data", data);
        } catch (Exception error) {
            reply = new JSONObject(Map.of("code", "0", "message", String.valueOf(error.getMessage())));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** The caller's session cookie, when the stub knows it. */
    private String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("SESSION") && keys.containsKey(pair[1].replace("\"", "")))
                    return pair[1].replace("\"", "");
            }
        return null;
    }

    private String decrypt(String cookie, String password) throws Exception {
        if (cookie == null)
            throw new Exception("会话已失效，请重新获取密钥");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.get(cookie));
        return new String(cipher.doFinal(Base64.getDecoder().decode(password)), StandardCharsets.UTF_8);
    }

    private JSONArray chat(JSONObject body) throws Exception {
        JSONArray chat = chats.get(body.optString("sessionId"));
        if (chat == null)
            throw new Exception("客服会话不存在");
        return chat;
    }
}
