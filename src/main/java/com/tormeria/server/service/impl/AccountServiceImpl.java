/*
 * Registers users and manages login tokens. register writes up to three linked rows in one
 * transaction: a uc_user row whose generated id is reused for a uc_account row and, for patient
 * type 1, a uc_patient_user row; any exception rolls them all back. loginInfoValid and
 * genLoginToken work as a pair: the first builds the Redis key for one app, account and device
 * type, and the second stores the login record under that key for seven days and returns the new
 * token.
 */
package com.tormeria.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.common.pojo.vo.AccountRegisterReqVO;
import com.tormeria.common.pojo.vo.BaseIdRespVO;
import com.tormeria.common.pojo.vo.CloudAccountLoginReqVO;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.server.enums.AccountEnums;
import com.tormeria.server.enums.UserEnums;
import com.tormeria.server.pojo.entity.UcAccountEntity;
import com.tormeria.server.pojo.entity.UcPatientUserEntity;
import com.tormeria.server.pojo.entity.UserEntity;
import com.tormeria.server.repository.UcAccountMapper;
import com.tormeria.server.repository.UcPatientUserMapper;
import com.tormeria.server.repository.UserMapper;
import com.tormeria.server.service.IAccountService;
import com.tormeria.server.util.RedisUtil;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountServiceImpl implements IAccountService {

    private static final Logger log = LoggerFactory.getLogger(AccountServiceImpl.class);

    /** 登录 token 有效天数 */
    private static final long LOGIN_TOKEN_DAYS = 7;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private UcAccountMapper ucAccountMapper;

    @Autowired
    private UcPatientUserMapper ucPatientUserMapper;

    @Autowired
    private RedisUtil redisUtil;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public BaseResponse<BaseIdRespVO> register(AccountRegisterReqVO reqVO) {
        UserEntity userEntity = new UserEntity();
        userEntity.setUserStatus(UserEnums.UserStatusEnum.NORMAL.getUserStatusValue());
        // insertSelective skips null fields and, through @KeySql, writes the generated userId back
        // into userEntity, which the account and patient rows below need.
        userMapper.insertSelective(userEntity);

        UcAccountEntity accountEntity = new UcAccountEntity();
        accountEntity.setUserId(userEntity.getUserId());
        accountEntity.setAccountNo(reqVO.getAccountNo());
        // BCrypt salts each hash, so the same password registered twice is stored as different
        // strings.
        accountEntity.setPassword(new BCryptPasswordEncoder().encode(reqVO.getPassword()));
        accountEntity.setRelatedMobileNumber(reqVO.getContactMobile());
        accountEntity.setAppCode(reqVO.getAppCode());
        accountEntity.setUserType(reqVO.getUserType());
        accountEntity.setAccountType(reqVO.getAccountType());
        accountEntity.setStatus(AccountEnums.AccountStatusEnum.NORMAL.getValue());
        ucAccountMapper.insertSelective(accountEntity);

        // userType must be non-null; intValue is needed because Integer.equals of a Short is
        // always false, so 1 matches PATIENT while 2 skips the patient row.
        if (UserEnums.UserTypeEnum.PATIENT.getUserTypeValue().equals(reqVO.getUserType().intValue())) {
            UcPatientUserEntity patientUserEntity = new UcPatientUserEntity();
            patientUserEntity.setUserId(userEntity.getUserId());
            patientUserEntity.setContactMobile(reqVO.getContactMobile());
            // The patient status copies the user's, NORMAL 1.
            patientUserEntity.setUserStatus(userEntity.getUserStatus());
            ucPatientUserMapper.insertSelective(patientUserEntity);
        }
        log.info("账号注册成功 userId:{}, accountId:{}", userEntity.getUserId(), accountEntity.getAccountId());
        BaseIdRespVO baseIdRespVO = new BaseIdRespVO();
        baseIdRespVO.setUserId(userEntity.getUserId());
        baseIdRespVO.setAccountId(accountEntity.getAccountId());
        return BaseResponse.success(baseIdRespVO);
    }

    /**
     * 账号在该应用、该设备类型下的登录 token 缓存 key
     */
    public String loginInfoValid(CloudAccountLoginReqVO reqVO, UcAccountEntity ucAccountEntity) {
        // For appCode app1, accountId 42 and device ios the key is LOGIN_TOKEN:app1:42:ios; a null
        // part appears as the text null.
        return "LOGIN_TOKEN:" + reqVO.getAppCode() + ":" + ucAccountEntity.getAccountId() + ":" + reqVO.getLoginDeviceType();
    }

    /**
     * 生成登录 token，连同登录信息存入 redis
     */
    public String genLoginToken(CloudAccountLoginReqVO reqVO, UcAccountEntity ucAccountEntity, String tokenKey, String source) {
        // A random UUID with dashes removed, 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        // Turns the request's properties into a JSON object; the puts below add keys or overwrite
        // same-named ones.
        JSONObject loginInfo = (JSONObject) JSON.toJSON(reqVO);
        loginInfo.put("token", token);
        loginInfo.put("accountId", ucAccountEntity.getAccountId());
        loginInfo.put("userId", ucAccountEntity.getUserId());
        loginInfo.put("source", source);
        // Seven days is 604800 seconds; writing the same key again replaces the earlier token and
        // restarts the expiry.
        redisUtil.set(tokenKey, loginInfo.toJSONString(), TimeUnit.DAYS.toSeconds(LOGIN_TOKEN_DAYS));
        log.info("生成登录token key:{}", tokenKey);
        return token;
    }
}
