/*
 * Tags one WeChat official account follower. accessToken reuses an access token cached in Redis or
 * fetches and caches a new one, then lists the account's tags, creates tagName when it is missing,
 * and finally adds the openid to that tag. Every path is relative, so the RestTemplate passed in
 * must carry a root URI. Any Exception is logged rather than thrown to the caller.
 */
package com.tormeria.server.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class WXLabelUtil {

    private static final Logger log = LoggerFactory.getLogger(WXLabelUtil.class);

    /**
     * 给关注公众号的用户打上 tagName 标签，标签不存在时先创建
     */
    public static void accessToken(RestTemplate restTemplate, RedisUtil redisUtil, String appid, String secret,
                                   String openid, String tagName) {
        try {
            // One cached token per appid.
            String key = "WX_ACCESSTOKEN_" + appid;
            Object accessToken = redisUtil.get(key);
            if (accessToken == null) {
                JSONObject tokenRes = JSON.parseObject(restTemplate.getForObject(
                        "/cgi-bin/token?grant_type=client_credential&appid={appid}&secret={secret}", String.class, appid, secret));
                accessToken = tokenRes.getString("access_token");
                // A reply without access_token is logged and ends the call, caching nothing.
                if (accessToken == null) {
                    log.error("获取微信公众号accessToken失败：{}", tokenRes);
                    return;
                }
                // The entry expires after the lifetime the reply gives in expires_in seconds, so a
                // stale token drops out of Redis on its own.
                redisUtil.set(key, accessToken, tokenRes.getLongValue("expires_in"));
            }
            JSONObject tagsRes = JSON.parseObject(restTemplate.getForObject("/cgi-bin/tags/get?access_token={token}", String.class, accessToken));
            // Picks the first tag whose name equals tagName; a reply without a tags array throws
            // and lands in the catch.
            Integer tagId = tagsRes.getJSONArray("tags").toJavaList(JSONObject.class).stream()
                    .filter(tag -> tagName.equals(tag.getString("name"))).map(tag -> tag.getInteger("id")).findFirst().orElse(null);
            if (tagId == null) {
                // The body is the nested map tag.name = tagName, and the new id is read from the
                // tag object in the reply.
                JSONObject createRes = JSON.parseObject(restTemplate.postForObject("/cgi-bin/tags/create?access_token={token}",
                        Collections.singletonMap("tag", Collections.singletonMap("name", tagName)), String.class, accessToken));
                tagId = createRes.getJSONObject("tag").getInteger("id");
            }
            Map<String, Object> tagging = new HashMap<>();
            // openid_list takes a list, here holding one openid.
            tagging.put("openid_list", Collections.singletonList(openid));
            tagging.put("tagid", tagId);
            String res = restTemplate.postForObject("/cgi-bin/tags/members/batchtagging?access_token={token}", tagging, String.class, accessToken);
            log.info("微信公众号用户打标签 openid:{}, 标签:{}, 结果:{}", openid, tagName, res);
        } catch (Exception e) {
            log.error("微信公众号用户打标签失败 openid:{}", openid, e);
        }
    }
}
