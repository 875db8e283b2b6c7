/*
 * Runs the Alipay login and Baidu auth services end to end in the Spring Boot context, against the
 * database and Redis that context connects to and the local HTTP server PlatformStub, which the
 * static block starts on port 8090. That server derives user ids, mobiles, open ids and session
 * keys by hashing the code it is given, so a test can ask it again for the same code and predict
 * what the service received. Most tests take a fresh code, openid or swanid from a UUID, so rows
 * left by earlier runs don't match. The helpers build requests, encrypt Baidu phone data with the
 * session key the server issues for a code, and poll the WeChat tag count that binding updates.
 */
package com.tormeria.server.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipayEncrypt;
import com.alipay.api.response.AlipayUserInfoShareResponse;
import com.tormeria.common.enums.ErrorEnum;
import com.tormeria.common.pojo.login.AlipayLoginReqVO;
import com.tormeria.common.pojo.login.AlipayLoginRespVO;
import com.tormeria.common.pojo.login.AlipayUserInfoReqVo;
import com.tormeria.common.pojo.login.UcWxAuthRespVo;
import com.tormeria.common.pojo.login.WxBindingReqVo;
import com.tormeria.common.pojo.vo.BaiduEmpowerResVo;
import com.tormeria.common.pojo.vo.GetBdEmpowerReqVo;
import com.tormeria.common.pojo.vo.GetWxOpenidReqVO;
import com.tormeria.server.config.ProjProperties;
import com.tormeria.server.enums.UserEnums;
import com.tormeria.server.enums.WxAuthEnums.WxAuthStatusEnum;
import com.tormeria.server.pojo.bo.BaiduLoginDTO;
import com.tormeria.server.pojo.entity.UcAccountEntity;
import com.tormeria.server.pojo.entity.UcAlipayAuthEntity;
import com.tormeria.server.pojo.entity.UcBaiduConfigEntity;
import com.tormeria.server.pojo.vo.AlipayAuthReqVO;
import com.tormeria.server.repository.AlipayAuthMapper;
import com.tormeria.server.repository.BaiduConfigMapper;
import com.tormeria.server.repository.UcAccountMapper;
import com.tormeria.server.repository.UcBdAuthMapper;
import com.tormeria.server.service.AlipayAuthService;
import com.tormeria.server.service.AlipayConfigService;
import com.tormeria.server.service.AlipayLoginService;
import com.tormeria.server.service.BaiduAuthService;
import com.tormeria.server.util.HttpKit;
import com.tormeria.server.util.RedisUtil;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;
import stubs.PlatformStub;

/**
 * The jobs through the service as it starts, against MariaDB, Redis and the platforms' stand-in
 * (stubs/PlatformStub.java, with stubs/application-stub.yml).
 */
@SpringBootTest(properties = "spring.config.import=file:stubs/application-stub.yml")
class ServerApplicationTests {

    /**
     * App code shared by the requests, config lookups and Redis keys below; only the access-token
     * test adds a second, random one.
     */
    private static final String APP_CODE = "stub_app";

    /**
     * User type set in every login and binding request and used when looking up the Alipay auth
     * row.
     */
    private static final Integer PATIENT = UserEnums.UserTypeEnum.PATIENT.getUserTypeValue();

    /** Base64 of the 16 bytes "0123456789abcdef". */
    private static final String IV = "MDEyMzQ1Njc4OWFiY2RlZg==";

    static {
        // Runs once, when the class is initialized; if port 8090 is taken the bind fails and the
        // IOException is rethrown unchecked, so the class fails to initialize and no test runs.
        try {
            PlatformStub.start(8090);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    private AlipayLoginService alipayLoginService;

    @Autowired
    private AlipayAuthService alipayAuthService;

    @Autowired
    private AlipayConfigService alipayConfigService;

    @Autowired
    private AlipayAuthMapper alipayAuthMapper;

    @Autowired
    private UcAccountMapper ucAccountMapper;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private BaiduAuthService baiduAuthService;

    @Autowired
    private UcBdAuthMapper ucBdAuthMapper;

    @Autowired
    private BaiduConfigMapper baiduConfigMapper;

    @Autowired
    private ProjProperties projProperties;

    /**
     * Raw type; used only to delete and read the Baidu access-token entry keyed by app code.
     */
    @Autowired
    private RedisTemplate redisTemplate;

    /**
     * Called with a relative path in awaitUserTagCount, which only works if this bean carries a
     * root URI.
     */
    @Autowired
    private RestTemplate restTemplate;

    @Test
    void loginByCodeRegistersThenUpdatesItsAuthAndRefusesADisabledAccount() {
        // A fresh code means a fresh Alipay user id, since the server hashes the code into it, so
        // this first login has to register a new account.
        AlipayLoginReqVO req = loginReq();
        req.setCode(UUID.randomUUID().toString());
        AlipayLoginRespVO first = login(req);
        // Asking for the userinfo of the same code again gives the same mobile, which the first
        // login must have kept as the contact mobile.
        assertEquals(userinfo(req.getCode()).getMobile(), first.getContactMobile());
        // Key layout, e.g. "LOGIN_TOKEN:stub_app:42:ALIPAY_MINI" for account 42 logging in with
        // the device type set in loginReq.
        String tokenKey = "LOGIN_TOKEN:" + APP_CODE + ":" + first.getAccountId() + ":" + req.getLoginDeviceType();
        // The check asks only that the stored value's string form include the issued token.
        assertTrue(redisUtil.get(tokenKey).toString().contains(first.getToken()));
        // "$2a$" is the bcrypt prefix, so the new account's password is stored hashed.
        assertTrue(ucAccountMapper.selectByPrimaryKey(first.getAccountId()).getPassword().startsWith("$2a$"));
        // get() throws if no NORMAL row exists for this user, type and app, which fails the test.
        UcAlipayAuthEntity auth = alipayAuthService.findByAlipayUserIdAndUserTypeAndAppCodeAndStatus(first.getAlipayUserId(),
                PATIENT, APP_CODE, WxAuthStatusEnum.NORMAL.getValue()).get();
        assertEquals(first.getAccountId(), auth.getAccountId());

        // Changing the stored nickname lets the second login show that it updates the existing
        // row: the assertion below expects exactly one row, again carrying the nickname from the
        // first response.
        auth.setNickname("旧昵称");
        alipayAuthMapper.updateByPrimaryKeySelective(auth);
        // The same code logs in to the same account rather than registering another.
        assertEquals(first.getAccountId(), login(req).getAccountId());
        UcAlipayAuthEntity probe = new UcAlipayAuthEntity();
        probe.setAlipayUserId(first.getAlipayUserId());
        assertEquals(Collections.singletonList(first.getNickname()),
                alipayAuthMapper.select(probe).stream().map(UcAlipayAuthEntity::getNickname).collect(Collectors.toList()));

        // Only status is set on this entity, so the selective update changes just that column, to
        // 0.
        UcAccountEntity disabled = new UcAccountEntity();
        disabled.setAccountId(first.getAccountId());
        disabled.setStatus((short) 0);
        ucAccountMapper.updateByPrimaryKeySelective(disabled);
        // A disabled account gets this message instead of login data.
        assertEquals("账号已禁用，无法登陆", alipayLoginService.alipayLogin("127.0.0.1", req, "alipay").getMsg());
    }

    @Test
    void loginByEncryptedPhoneBindsTheAlipayUserOfItsCode() throws Exception {
        // "139" plus an 8-digit number from [10000000, 100000000), e.g. 13912345678, always an
        // 11-digit mobile.
        String phone = "139" + ThreadLocalRandom.current().nextInt(10000000, 100000000);
        // The app's configured secret is the AES key for the encrypted phone data.
        String secret = alipayConfigService.getByAppCode(APP_CODE).getSecret();
        AlipayLoginReqVO req = loginReq();
        // The ciphertext goes under "response" in a JSON string, e.g. {"response":"<base64>"}.
        req.setEncrypdata(JSON.toJSONString(Collections.singletonMap("response",
                AlipayEncrypt.encryptContent("{\"mobile\":\"" + phone + "\"}", "AES", secret, "UTF-8"))));
        req.setCode(UUID.randomUUID().toString());
        AlipayLoginRespVO resp = login(req);
        // The contact mobile comes from the decrypted phone data, not from the userinfo mobile the
        // server derives from the code.
        assertEquals(phone, resp.getContactMobile());
        // The Alipay user id still comes from the code's userinfo.
        assertEquals(userinfo(req.getCode()).getUserId(), resp.getAlipayUserId());
        // An alipayUserId on the request that differs from the code's user; the second login still
        // returns the code's user id.
        req.setAlipayUserId("2088" + phone);
        assertEquals(resp.getAlipayUserId(), login(req).getAlipayUserId());
    }

    @Test
    void userinfoForACodeAndAlipaysErrorForABlankOne() {
        // A fixed code works here because the server accepts any non-empty code and answers the
        // same for it every time.
        AlipayUserInfoShareResponse info = userinfo("userinfo-code");
        // "10000" is the success code the server puts in a userinfo reply.
        assertEquals("10000", info.getCode());
        assertTrue(info.getUserId().startsWith("2088") && info.getMobile().startsWith("13"));
        AlipayAuthReqVO blank = new AlipayAuthReqVO();
        blank.setAppCode(APP_CODE);
        // An empty code must give a failed result.
        blank.setCode("");
        assertFalse(alipayAuthService.alipayAuth(blank).isSuccess());
    }

    /**
     * Base request shared by the Alipay tests; its device type also appears in the Redis token key
     * checked in the first test.
     */
    private AlipayLoginReqVO loginReq() {
        AlipayLoginReqVO req = new AlipayLoginReqVO();
        req.setAppCode(APP_CODE);
        req.setUserType(PATIENT);
        req.setSubordinateType(1);
        req.setLoginDeviceNum("device-1");
        req.setLoginDeviceType("ALIPAY_MINI");
        return req;
    }

    private AlipayLoginRespVO login(AlipayLoginReqVO req) {
        // Every login uses the same client IP and the channel "alipay".
        return (AlipayLoginRespVO) alipayLoginService.alipayLogin("127.0.0.1", req, "alipay").getData();
    }

    /**
     * The server gives the same user for the same code, so tests call this to predict what a login
     * received.
     */
    private AlipayUserInfoShareResponse userinfo(String code) {
        AlipayUserInfoReqVo req = new AlipayUserInfoReqVo();
        req.setAppCode(APP_CODE);
        req.setCode(code);
        return alipayLoginService.alipayUserinfo(req).getData();
    }

    @Test
    void phoneNumberFromBaiduEncryptedDataAndInvalidParameterWhenBlank() throws Exception {
        // stubSession asks the server directly for this code's session key and open id, the same
        // ones the service gets for it.
        String code = UUID.randomUUID().toString();
        JSONObject session = stubSession(code);
        // Encrypting with this code's session key lets the service decrypt with the key it fetches
        // for the same code.
        String data = baiduEncrypt("{\"mobile\":\"13700001234\"}", session.getString("session_key"));
        // Arguments are the encrypted data, IV, code, app code and swanid, in that order.
        BaiduLoginDTO dto = baiduAuthService.getPhoneNumber(data, IV, code, APP_CODE, "swan-" + code).getData();
        assertEquals("13700001234", dto.getPhoneNumber());
        assertEquals(session.getString("open_id"), dto.getOpenId());
        // Blank data is refused with INVALID_PARAMETER.
        assertEquals(ErrorEnum.INVALID_PARAMETER.getCode(), baiduAuthService.getPhoneNumber("", IV, code, APP_CODE, "swan").getCode());
    }

    @Test
    void bindingNewThenAnOpenidBoundToAnotherUserIsUnboundAndBoundAnew() throws Exception {
        // A fresh openid has no earlier binding.
        String openid = UUID.randomUUID().toString();
        // No nickname, so the profile is not marked perfect.
        UcWxAuthRespVo bound = baiduAuthService.bdBinding(binding(openid, null)).getData();
        assertEquals(WxAuthStatusEnum.NORMAL.getValue(), bound.getStatus());
        assertFalse(bound.getIsPerfect());
        // The first binding tags one user.
        awaitUserTagCount(1);

        // binding takes a new user id from nanoTime, so the same openid now arrives for another
        // user: the old row becomes UNBIND and a new NORMAL row holds the new user.
        UcWxAuthRespVo rebound = baiduAuthService.bdBinding(binding(openid, "百度用户")).getData();
        assertTrue(rebound.getIsPerfect());
        assertEquals(WxAuthStatusEnum.UNBIND.getValue(), ucBdAuthMapper.selectByPrimaryKey(bound.getId()).getStatus());
        assertEquals(rebound.getUserId(), ucBdAuthMapper.findByWxOpenidAndSubordinateTypeAndAppIdTypeAndStatus(openid, 1,
                APP_CODE, WxAuthStatusEnum.NORMAL.getValue()).get().getUserId());
        // The server adds one per tagging call, so the second binding brings the count to 2.
        awaitUserTagCount(2);
    }

    @Test
    void openidForACode() {
        GetWxOpenidReqVO req = new GetWxOpenidReqVO();
        req.setCode("openid-code");
        req.setAppIdType(APP_CODE);
        // The open id the service returns must equal the server's open_id for the same code.
        assertEquals(stubSession("openid-code").getString("open_id"), baiduAuthService.getBdOpenid(req).getData().getOpenid());
    }

    @Test
    void accessTokenThatGetPhoneNumberStoredAndAnErrorForAnAppWithNone() {
        // Clearing the token both in the database and in Redis forces getPhoneNumber to fetch a
        // new one.
        UcBaiduConfigEntity config = baiduConfigMapper.getByAppCode(APP_CODE);
        config.setAccessToken(null);
        baiduConfigMapper.updateBaiduConfigEntityById(config);
        redisTemplate.delete(APP_CODE + "_BAIDU_ACCESSTOKEN");
        // The data is not valid ciphertext and the result is ignored; the call runs only for the
        // token it fetches and caches.
        baiduAuthService.getPhoneNumber("data", IV, "token-code", APP_CODE, "swan");
        // getbdAccessToken must give the token now cached in Redis under
        // "stub_app_BAIDU_ACCESSTOKEN".
        assertEquals(redisTemplate.opsForValue().get(APP_CODE + "_BAIDU_ACCESSTOKEN"), baiduAuthService.getbdAccessToken(APP_CODE).getData());
        // An app code with no config gives a failed result.
        assertFalse(baiduAuthService.getbdAccessToken("no_such_app").isSuccess());
        // Clearing the id lets insert create a second config row, under a random app code.
        config.setId(null);
        config.setAppCode(UUID.randomUUID().toString());
        // With an empty secret the server's client pair ends with ":" and it answers
        // invalid_client, so the "stored" token read back can only come from the row.
        config.setAppSecret("");
        config.setAccessToken("stored");
        baiduConfigMapper.insert(config);
        baiduAuthService.getPhoneNumber("data", IV, "code", config.getAppCode(), "swan");
        assertEquals("stored", baiduAuthService.getbdAccessToken(config.getAppCode()).getData());
    }

    @Test
    void empowerIsRecordedThenQueriedWithItsTime() {
        GetBdEmpowerReqVo req = new GetBdEmpowerReqVo();
        req.setSwanid(UUID.randomUUID().toString());
        // isQuery 1 only asks whether the swanid has granted; a fresh one has not, and has no time
        // record.
        req.setIsQuery(1);
        assertFalse(baiduAuthService.getBdEmpower(req).getData());
        assertFalse(baiduAuthService.getEmpowerTime(req).isSuccess());
        // isQuery 0 records the grant; recording it twice still succeeds.
        req.setIsQuery(0);
        assertTrue(baiduAuthService.getBdEmpower(req).getData());
        assertTrue(baiduAuthService.getBdEmpower(req).getData());
        req.setIsQuery(1);
        // After recording, the query finds it, and its create and update times are set.
        assertTrue(baiduAuthService.getBdEmpower(req).getData());
        BaiduEmpowerResVo time = baiduAuthService.getEmpowerTime(req).getData();
        assertEquals(req.getSwanid(), time.getSwanId());
        assertNotNull(time.getCreateTime());
        assertNotNull(time.getUpdateTime());
    }

    private JSONObject stubSession(String code) {
        // "test" works because the server only checks that access_token and code are non-empty;
        // the reply's "data" holds open_id and session_key.
        return JSON.parseObject(HttpKit.get(projProperties.getGetSessionKeyUrl() + "?access_token=test&code=" + code)).getJSONObject("data");
    }

    /** Baidu's format: 16 random bytes, 4-byte length, the data, the app key; PKCS#7 to 32 bytes; AES-192-CBC. */
    private static String baiduEncrypt(String data, String sessionKey) throws Exception {
        byte[] json = data.getBytes(StandardCharsets.UTF_8);
        byte[] appKey = "stub_baidu_app_key".getBytes(StandardCharsets.UTF_8);
        // Rounds 20 + data + key down to a multiple of 32 and adds 32, so padding is 1 to 32
        // bytes: here the phone JSON is 24 bytes and the key 18, so 62 bytes go in a 64-byte
        // buffer with two pad bytes of 2.
        ByteBuffer plain = ByteBuffer.allocate((20 + json.length + appKey.length) / 32 * 32 + 32);
        // The 16 leading bytes are zeros here; putInt writes the length big-endian, ByteBuffer's
        // default order.
        plain.put(new byte[16]).putInt(json.length).put(json).put(appKey);
        // PKCS#7: each pad byte holds the number of pad bytes.
        byte pad = (byte) plain.remaining();
        while (plain.hasRemaining()) {
            plain.put(pad);
        }
        // NoPadding because the padding is already in place; the server's session key is 24 bytes,
        // which makes this AES-192.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The IV is the same one passed to getPhoneNumber, so the service decrypts with matching
        // parameters.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(sessionKey), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(IV)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.array()));
    }

    private static WxBindingReqVo binding(String openid, String nickname) {
        WxBindingReqVo req = new WxBindingReqVo();
        req.setWxOpenid(openid);
        req.setSubordinateType(1);
        req.setAppIdType(APP_CODE);
        // nanoTime gives a different user id on each call; the account id is set to the same
        // value.
        req.setUserId(System.nanoTime());
        req.setAccountId(req.getUserId());
        req.setUserType(PATIENT);
        req.setNickname(nickname);
        return req;
    }

    /** bdBinding tags the user "用户" on the WeChat official account, on its own thread. */
    private void awaitUserTagCount(int count) throws InterruptedException {
        // Matches the tail of the server's tags/get entry for "用户", where count is the last field.
        String expected = "\"name\":\"用户\",\"count\":" + count + "}";
        String tags = "";
        // Polls up to 50 times at 100 ms, about 5 seconds in all.
        for (int i = 0; i < 50 && !tags.contains(expected); i++) {
            Thread.sleep(100);
            tags = restTemplate.getForObject("/cgi-bin/tags/get?access_token=test", String.class);
        }
        // On failure the message shows the last reply.
        assertTrue(tags.contains(expected), tags);
    }
}
