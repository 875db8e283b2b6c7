/*
 * Stand-in for Alipay's open gateway, Baidu's smart-program API and WeChat's official-account API, on this
 * machine only; it answers from each request. Run: java stubs/PlatformStub.java [port] (8090 by default).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformStub {

    /** The stand-in's own RSA key; its public key is uc_alipay_config.alipay_public_key in seed.sql. */
    private static final String ALIPAY_SIGN_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgKJQhHJJEX61ikwulkbIQW/cGnhvL+mOgcd8B4yLvjNra5jGREr8Jily4/0QhQy6WMloby6Cjk8YU7yyMuOERgr8XQJWDkK7MW/tzUJAODVUUqLJwyXCzQuMx5yLECLXXJxf/GRJmBF89StleV5xhYDTEHK/ib7MfGZc+xKnWGvpjDKLec0WyGHJOQQvEJQjwXH+8f7DoS/FLdzNpqKeF2/Q4rY+7i4WAjQDOHMAyipv98btIb7CjoS9LEI6Sf0p5m0K6QUV5ngmIS7fQRSvzEWbs3tBk6qmkPd4UtdPUr8G82L7+s/EOsxcPpIU/C3owFbPFu7tSZCqWatA3gj2X392Q1+Xcqigld4zWHlyrePRCI8/C7p6LD0t5GLoEyB34VJvJ0YxJ2xM8Ay47J8Rby0htdL97jCD3CER1ol/x077rjWbYh94zybd5kRr0zGf4aGVaIMmz9rn6lbsjEelSkvQiQMmFe954G0EdvyPLhaE5q0QMVZH6tYURkL+DK3vgvmp4YLvOgT0BNXQkG+4LKrPsob6vQZVqrrbPUmIUL0mQMTru1qrnJ+eLaJn5YjpgoXsPfzvkhaIoJjEUH7mZFW5H16QTAFDheoMJX3/IsmCPyUFlwCUkTDLLAg8kBFirqRvlC/3Arwmc7w4VWbtA2K+dAf5Hkq901gF2lhvtAzFwyRvvljwbp7kP2UIcRt2MbxTaVg6eP6AGbIIUeFI70uaCu+RueY/nVTZ8zozA6eJ1hfBaKPnri4yqXrwIVuoKoGmrGRdl3bSx7U9I+95TcVtZOApl5HXb9Oxz2=";

    /** Alipay access token -> the auth code it was issued for. */
    private final Map<String, String> alipayTokens = new ConcurrentHashMap<>();

    /** WeChat tag name -> id, and tag id -> users tagged. */
    private final Map<String, Integer> wxTags = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> wxTagCounts = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        PlatformStub stub = new PlatformStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gateway.do", ex -> reply(ex, stub.alipay(params(ex))));
        server.createContext("/oauth/2.0/token", ex -> reply(ex, baiduToken(params(ex))));
        server.createContext("/rest/2.0/smartapp/getsessionkey", ex -> reply(ex, baiduSessionKey(params(ex))));
        server.createContext("/swan/openid", ex -> reply(ex, swanOpenid(body(ex))));
        server.createContext("/cgi-bin/", ex -> reply(ex, stub.wechat(ex.getRequestURI().getPath(), params(ex), body(ex))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }

    /** Alipay: alipay.system.oauth.token and alipay.user.info.share, signed SHA256withRSA. */
    private String alipay(Map<String, String> p) {
        String method = p.getOrDefault("method", "");
        String code = p.getOrDefault("code", "");
        // Only method, grant_type, code and auth_token are read; app_id and the request's sign are
        // ignored, unlike Alipay's gateway, which checks both. A code can also be exchanged any
        // number of times for the same user here, while an Alipay auth code is single use.
        if (method.equals("alipay.system.oauth.token") && "authorization_code".equals(p.get("grant_type")) && !code.isEmpty()) {
            String token = "authusrB" + hex(hash("token", code)).substring(0, 32);
            alipayTokens.put(token, code);
            return signed(method, json("user_id", alipayUserId(code), "access_token", token, "expires_in", "1296000"));
        }
        code = alipayTokens.get(p.getOrDefault("auth_token", ""));
        if (method.equals("alipay.user.info.share") && code != null) {
            String userId = alipayUserId(code);
            return signed(method, json("code", "10000", "msg", "Success", "user_id", userId, "nick_name", "支付宝用户" + userId.substring(12),
                    "avatar", "https://tfs.alipayobjects.com/images/partner/" + userId, "mobile", "13" + digits(hash("mobile", code), 9)));
        }
        return signed("error", json("code", "40002", "msg", "Invalid Arguments", "sub_code", "isv.invalid-auth-code-or-token",
                "sub_msg", "授权码或访问令牌无效"));
    }

    private static String alipayUserId(String code) {
        return "2088" + digits(hash("user", code), 12);
    }

    private static String signed(String method, String content) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(ALIPAY_SIGN_KEY))));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return "{\"" + method.replace('.', '_') + "_response\":" + content + ",\"sign\":\""
                    + Base64.getEncoder().encodeToString(signature.sign()) + "\"}";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Baidu: the access token for a client, the session key and open id for a code. */
    private static String baiduToken(Map<String, String> p) {
        String client = p.getOrDefault("client_id", "") + ":" + p.getOrDefault("client_secret", "");
        // Any non-empty client id and secret get a token here; Baidu issues one only for a
        // registered client.
        if (!"client_credentials".equals(p.get("grant_type")) || client.startsWith(":") || client.endsWith(":")) {
            return json("error", "invalid_client", "error_description", "unknown client id");
        }
        return json("access_token", "24." + hex(hash("baidu", client)), "expires_in", "2592000");
    }

    private static String baiduSessionKey(Map<String, String> p) {
        String code = p.getOrDefault("code", "");
        // Any non-empty access_token and code are accepted; Baidu checks that both were issued.
        if (p.getOrDefault("access_token", "").isEmpty() || code.isEmpty()) {
            return "{\"errno\":40001,\"msg\":\"invalid code or access_token\"}";
        }
        String sessionKey = Base64.getEncoder().encodeToString(Arrays.copyOf(hash("session", code), 24));
        return "{\"errno\":0,\"data\":" + json("open_id", hex(hash("openid", code)).substring(0, 32), "session_key", sessionKey) + "}";
    }

    /** Baidu: the swanid-openid mapping. */
    private static String swanOpenid(String body) {
        String openid = field(body, "\"openid\":\"([^\"]+)"), swanid = field(body, "\"swanid\":\"([^\"]+)");
        return openid == null || swanid == null ? "{\"errno\":1,\"msg\":\"openid and swanid are required\"}"
                : "{\"errno\":0,\"data\":" + json("openid", openid, "swanid", swanid) + "}";
    }

    /** WeChat: the access token and user tags. */
    private String wechat(String path, Map<String, String> p, String body) {
        if (path.endsWith("/token")) {
            // grant_type is ignored and any non-empty appid and secret get a token, where WeChat
            // requires grant_type=client_credential and a registered app.
            String app = p.getOrDefault("appid", "") + ":" + p.getOrDefault("secret", "");
            return app.startsWith(":") || app.endsWith(":") ? "{\"errcode\":40013,\"errmsg\":\"invalid appid\"}"
                    : "{\"access_token\":\"" + hex(hash("wx", app)) + "\",\"expires_in\":7200}";
        }
        String name = field(body, "\"name\":\"([^\"]+)");
        String tagId = field(body, "\"tagid\":(\\d+)");
        String openids = field(body, "\"openid_list\":\\[([^\\]]+)");
        if (path.endsWith("/tags/get")) {
            StringBuilder tags = new StringBuilder();
            wxTags.forEach((tag, id) -> tags.append(tags.length() == 0 ? "" : ",").append("{\"id\":").append(id)
                    .append(",\"name\":\"").append(tag).append("\",\"count\":").append(wxTagCounts.get(id)).append('}'));
            return "{\"tags\":[" + tags + "]}";
        } else if (path.endsWith("/tags/create") && name != null && !wxTags.containsKey(name)) {
            int id = 100 + wxTags.size();
            wxTagCounts.put(id, 0);
            wxTags.put(name, id);
            return "{\"tag\":{\"id\":" + id + ",\"name\":\"" + name + "\"}}";
        } else if (path.endsWith("/batchtagging") && tagId != null && openids != null && wxTagCounts.containsKey(Integer.valueOf(tagId))) {
            // The count grows by the list length on every call, even for an openid already tagged;
            // WeChat counts each tagged user once.
            wxTagCounts.merge(Integer.valueOf(tagId), openids.split(",").length, Integer::sum);
            return "{\"errcode\":0,\"errmsg\":\"ok\"}";
        }
        return "{\"errcode\":40003,\"errmsg\":\"invalid request\"}";
    }

    /** The query string's and the form body's parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String form = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("urlencoded") ? body(ex) : "";
        for (String pair : (ex.getRequestURI().getRawQuery() + "&" + form).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return params;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String field(String body, String regex) {
        Matcher m = Pattern.compile(regex).matcher(body.replaceAll("\\s", ""));
        return m.find() ? m.group(1) : null;
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** A flat JSON object of string values. */
    private static String json(String... keyValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            sb.append(i == 0 ? "{\"" : ",\"").append(keyValues[i]).append("\":\"").append(keyValues[i + 1]).append('"');
        }
        return sb.append('}').toString();
    }

    private static byte[] hash(String label, String input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest((label + ":" + input).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return String.format("%064x", new BigInteger(1, bytes));
    }

    private static String digits(byte[] bytes, int n) {
        return new BigInteger(1, bytes).toString().substring(0, n);
    }
}
