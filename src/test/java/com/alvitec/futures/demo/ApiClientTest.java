/*
 * Tests ApiClient against StubBackend and against a small HttpServer of the test's own, checking
 * registration and login, cookie sessions, and how failed replies turn into ApiException statuses
 * and messages.
 */
package com.alvitec.futures.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import backend.StubBackend;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiClientTest {
    private StubBackend stub;
    /**
     * The port must match the one StubBackend is started on in start().
     */
    private final ApiClient api = new ApiClient("http://localhost:18765");

    @Before public void start() throws Exception {
        // A new backend for each test, so no account or key is left over from another test.
        stub = new StubBackend(18765);
    }

    @After public void stop() {
        stub.stop();
    }

    @Test public void registersAPhoneAndLogsInWithIt() throws Exception {
        api.registerPhone("13800000001", "密码pass", "0000", "");
        assertEquals("13800000001", api.login("13800000001", "密码pass", "0000").getString("mobile"));
        ApiClient.ApiException wrong = assertThrows(ApiClient.ApiException.class,
                () -> api.login("13800000001", "other", "0000"));
        // A refused login is expected to carry status 0, with the server's message as the
        // exception message.
        assertEquals(0, wrong.status);
        assertEquals("账号或密码错误", wrong.getMessage());
    }

    @Test public void clearedSessionSendsNoCookie() throws Exception {
        api.post("/loginSalt", new JSONObject());
        api.clearSession();
        // The key of /loginSalt stays with the cookie session that clearSession dropped.
        ApiClient.ApiException lost = assertThrows(ApiClient.ApiException.class, () -> api.post("/registerPhone",
                new JSONObject().put("mobile", "13800000002").put("password", "x")));
        // StubBackend raises this message when a password arrives without a session cookie it
        // knows.
        assertEquals("会话已失效，请重新获取密钥", lost.getMessage());
    }

    /** A server of the test's own answers each path with the status that the path names. */
    @Test public void requestTurnsFailedRepliesIntoStatuses() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The path without its slash names the status to answer with, e.g. /403 answers 403.
            String path = exchange.getRequestURI().getPath().substring(1);
            // "big" answers 200 with a body one byte over 4 MiB, which the client is expected to
            // refuse with status -1.
            byte[] body = path.equals("big") ? new byte[4 * 1024 * 1024 + 1] : "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("big") ? 200 : Integer.parseInt(path), body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        try {
            ApiClient client = new ApiClient("http://localhost:" + server.getAddress().getPort());
            String[][] cases = {{"401", "登录已过期，请重新登录"}, {"403", "当前账号没有操作权限"},
                    {"500", "服务响应异常（500），请稍后重试"}, {"big", "服务返回的数据过大"}};
            for (String[] expected : cases) {
                ApiClient.ApiException error = assertThrows(ApiClient.ApiException.class,
                        () -> client.request("/" + expected[0], new JSONObject()));
                assertEquals(expected[0].equals("big") ? -1 : Integer.parseInt(expected[0]), error.status);
                assertEquals(expected[1], error.getMessage());
            }
            // A 200 reply comes back as the raw body bytes.
            assertEquals("{}", new String(client.request("/200", new JSONObject()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }
}
