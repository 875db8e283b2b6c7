/*
 * Logs a user in through Alipay. It takes the phone number from the client's encrypted payload,
 * decrypted with the app's configured secret, or else from the Alipay profile that the
 * authorization code yields. It then finds the account by user type, app code and that phone.
 * Depending on whether an account and an active Alipay authorization row exist, it updates that
 * row, inserts a new one linked to the account, or registers an account and links it. It finishes
 * by issuing a login token through the account service and returning account, authorization and
 * patient details.
 */
package com.tormeria.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipayEncrypt;
import com.alipay.api.response.AlipayUserInfoShareResponse;
import com.tormeria.common.enums.ErrorEnum;
import com.tormeria.common.pojo.login.AlipayLoginReqVO;
import com.tormeria.common.pojo.login.AlipayLoginRespVO;
import com.tormeria.common.pojo.login.AlipayUserInfoReqVo;
import com.tormeria.common.pojo.vo.AccountRegisterReqVO;
import com.tormeria.common.pojo.vo.BaseIdRespVO;
import com.tormeria.common.pojo.vo.CloudAccountLoginReqVO;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.framework.utils.StringUtil;
import com.tormeria.server.enums.AccountEnums;
import com.tormeria.server.enums.UserEnums;
import com.tormeria.server.enums.WxAuthEnums;
import com.tormeria.server.pojo.entity.UcAccountEntity;
import com.tormeria.server.pojo.entity.UcAlipayAuthEntity;
import com.tormeria.server.pojo.entity.UcAlipayConfigEntity;
import com.tormeria.server.pojo.entity.UcPatientUserEntity;
import com.tormeria.server.pojo.vo.AlipayAuthReqVO;
import com.tormeria.server.repository.AlipayAuthMapper;
import com.tormeria.server.repository.UcAccountMapper;
import com.tormeria.server.repository.UcPatientUserMapper;
import com.tormeria.server.service.AlipayAuthService;
import com.tormeria.server.service.AlipayConfigService;
import com.tormeria.server.service.AlipayLoginService;
import com.tormeria.server.service.IAccountService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call state besides the injected collaborators below, so calls work only through
 * these services and mappers.
 */
@Service
public class AlipayLoginServiceImpl implements AlipayLoginService {

    private static final Logger log = LoggerFactory.getLogger(AlipayLoginServiceImpl.class);

    @Autowired
    private AlipayConfigService alipayConfigService;

    @Autowired
    private AlipayAuthService alipayAuthService;

    /**
     * Concrete account service used only for loginInfoValid and genLoginToken when issuing the
     * token; registration goes through iAccountService instead.
     */
    @Autowired
    private AccountServiceImpl accountService;

    @Autowired
    private UcAccountMapper ucAccountMapper;

    @Autowired
    private AlipayAuthMapper alipayAuthMapper;

    @Autowired
    private UcPatientUserMapper ucPatientUserMapper;

    /**
     * Used only to register a new account in the branch where neither an account nor an
     * authorization exists.
     */
    @Autowired
    private IAccountService iAccountService;


    /**
     * SneakyThrows lets the checked Exception from alipayDncrypData leave this method without a
     * throws clause, so a failed decryption aborts the whole login instead of falling back to the
     * profile mobile.
     */
    @SneakyThrows
    @Override
    public BaseResponse alipayLogin(String ip, AlipayLoginReqVO alipayLoginReqVO,String source) {
        //支付宝请求返回的响应
        AlipayUserInfoShareResponse response = null;
        //如果encodeData、不为空
        String phone=null;
        // Only a non-blank encrypted payload is decrypted; the app's Alipay config is looked up by
        // app code to supply the decryption secret.
        if (StringUtil.isNotBlank(alipayLoginReqVO.getEncrypdata())) {
            //获取支付配置
            UcAlipayConfigEntity entity = alipayConfigService.getByAppCode(alipayLoginReqVO.getAppCode());
            //解密参数获取支付宝用户手机号
            phone = alipayDncrypData(alipayLoginReqVO.getEncrypdata(), entity);
        }
        //添加请求参数，根据code自动获取token
        AlipayAuthReqVO alipayAuthReqVO = new AlipayAuthReqVO();
        // alipayAuth exchanges the authorization code for the Alipay profile, which supplies the
        // Alipay user id, avatar, nickname and possibly the mobile.
        alipayAuthReqVO.setAppCode(alipayLoginReqVO.getAppCode());
        alipayAuthReqVO.setCode(alipayLoginReqVO.getCode());
        BaseResponse<AlipayUserInfoShareResponse> userInfoShareResponseBaseResponse = alipayAuthService.alipayAuth(alipayAuthReqVO);
        response = userInfoShareResponseBaseResponse.getData();
        // With no profile data, the auth service's own response and its error are returned
        // unchanged, and nothing is written.
        if (response == null) {
            return userInfoShareResponseBaseResponse;
        }
        log.info("支付宝获取个人信息：{}", JSON.toJSONString(response));
        // A decrypted phone takes precedence and the profile mobile is only a fallback, so phone
        // can still be null when both are absent.
        if (phone == null) {
            phone = response.getMobile();
        }


        //支付宝手机号存在 ，根据手机号查询用户信息
        UcAccountEntity ucAccountEntity = null;
        try {
            // Matches the phone against either the account number or the related mobile within the
            // given user type and app code; any exception becomes the account-query error
            // response.
            ucAccountEntity = ucAccountMapper.selectByUserTypeAndAppCodeAndAccountNoOrRelatedMobileNumber(
                    alipayLoginReqVO.getUserType().shortValue(), alipayLoginReqVO.getAppCode(), phone);
        } catch (Exception e) {
            log.error("出现异常:"+e.getMessage(), e);
            return BaseResponse.error("账户查询失败");
        }

        //新增授权参数
        UcAlipayAuthEntity ucAlipayAuthEntity = new UcAlipayAuthEntity();
        //根据支付宝用户ID 查询这个支付宝是否授权过
        Optional<UcAlipayAuthEntity> alipayUserIdOptional = alipayAuthService.findByAlipayUserIdAndUserTypeAndAppCodeAndStatus(
                response.getUserId(), alipayLoginReqVO.getUserType(), alipayLoginReqVO.getAppCode(), WxAuthEnums.WxAuthStatusEnum.NORMAL.getValue());

        // Stays an empty entity unless the registration branch fills it, so in the update and link
        // branches the response's accountStatus is read from this unfilled object.
        UcPatientUserEntity patientUserEntity = new UcPatientUserEntity();

        //用户存在，并且有支付宝授权，下次登录，更新支付宝授权信息
        if (!Objects.isNull(ucAccountEntity) && alipayUserIdOptional.isPresent()) {
            // Only NORMAL or IMPERFECT accounts may log in; any other status returns the
            // disabled-account error before the authorization row is touched.
            if (UserEnums.UserStatusEnum.NORMAL.getUserStatusValue().equals(ucAccountEntity.getStatus()) ||
                    UserEnums.UserStatusEnum.IMPERFECT.getUserStatusValue().equals(ucAccountEntity.getStatus())) {
                //更新支付宝授权信息
                ucAlipayAuthEntity = alipayUserIdOptional.get();
                // Reuses the loaded authorization row, so its primary key is already set for the
                // update by primary key below.
                ucAlipayAuthEntity.setAccountId(ucAccountEntity.getAccountId());
                ucAlipayAuthEntity.setAppCode(ucAccountEntity.getAppCode());
                ucAlipayAuthEntity.setAlipayUserId(response.getUserId());
                // Avatar and nickname come from the Alipay profile only when the request carries
                // no alipayUserId; when it does, both are stored as empty strings. The other two
                // branches repeat the same rule.
                if (StringUtil.isBlank(alipayLoginReqVO.getAlipayUserId())){
                    ucAlipayAuthEntity.setHeadPortrait(response.getAvatar());
                    ucAlipayAuthEntity.setNickname(response.getNickName());
                }else {
                    ucAlipayAuthEntity.setHeadPortrait("");
                    ucAlipayAuthEntity.setNickname("");
                }

                ucAlipayAuthEntity.setStatus(WxAuthEnums.WxAuthStatusEnum.NORMAL.getValue());
                ucAlipayAuthEntity.setSubordinateType(alipayLoginReqVO.getSubordinateType());
                ucAlipayAuthEntity.setUserId(ucAccountEntity.getUserId());
                ucAlipayAuthEntity.setUserType(ucAccountEntity.getUserType().intValue());
                alipayAuthMapper.updateByPrimaryKeySelective(ucAlipayAuthEntity);
            } else {
                return  BaseResponse.error("账号已禁用，无法登陆");
            }
        }
        //用户存在，没有支付宝授权，下次登录，对用户信息与支付宝信息进行关联(插入一条支付宝用户ID关联的信息)
        if (!Objects.isNull(ucAccountEntity) && !alipayUserIdOptional.isPresent()) {
            // Same status gate as the update branch, but no active authorization exists for this
            // Alipay user, so a new row linking it to the found account is inserted.
            if (UserEnums.UserStatusEnum.NORMAL.getUserStatusValue().equals(ucAccountEntity.getStatus()) ||
                    UserEnums.UserStatusEnum.IMPERFECT.getUserStatusValue().equals(ucAccountEntity.getStatus())) {
                //新增支付宝授权信息
                ucAlipayAuthEntity.setAccountId(ucAccountEntity.getAccountId());
                ucAlipayAuthEntity.setAppCode(ucAccountEntity.getAppCode());
                ucAlipayAuthEntity.setAlipayUserId(response.getUserId());
                if (StringUtil.isBlank(alipayLoginReqVO.getAlipayUserId())){
                    ucAlipayAuthEntity.setHeadPortrait(response.getAvatar());
                    ucAlipayAuthEntity.setNickname(response.getNickName());
                }else {
                    ucAlipayAuthEntity.setHeadPortrait("");
                    ucAlipayAuthEntity.setNickname("");
                }

                ucAlipayAuthEntity.setStatus(WxAuthEnums.WxAuthStatusEnum.NORMAL.getValue());
                ucAlipayAuthEntity.setSubordinateType(alipayLoginReqVO.getSubordinateType());
                ucAlipayAuthEntity.setUserId(ucAccountEntity.getUserId());
                ucAlipayAuthEntity.setUserType(ucAccountEntity.getUserType().intValue());
                alipayAuthMapper.insert(ucAlipayAuthEntity);
            } else {
                return BaseResponse.error("账号已禁用，无法登陆");
            }
        }
        //数据库不存在，登记
        if (Objects.isNull(ucAccountEntity) && !alipayUserIdOptional.isPresent()) {
            // No account matched the phone and the Alipay user has no active authorization, so an
            // account keyed by the phone is registered and then linked.
            AccountRegisterReqVO registerReqVO = new AccountRegisterReqVO();
            // Copies same-named properties from the login request first, so the explicit setters
            // below override anything copied.
            BeanUtils.copyProperties(alipayLoginReqVO,registerReqVO);
            registerReqVO.setPassword("123456");
            registerReqVO.setIgnorePassword(true);
            registerReqVO.setAccountNo(phone);
            registerReqVO.setUserType(alipayLoginReqVO.getUserType().shortValue());
            registerReqVO.setContactMobile(phone);
            registerReqVO.setAccountType((short) 0);
            BaseResponse<BaseIdRespVO> register = iAccountService.register(registerReqVO);

            // A failed registration is reported as the generic login error rather than with the
            // registration's own message.
            if (!register.isSuccess()) {
                return BaseResponse.error(ErrorEnum.LOGIN_WX_ERROR);
            }

            BaseIdRespVO data = register.getData();

            // Re-reads the account, now also requiring NORMAL status, so the token step has a full
            // entity; the ids for the new rows come from the registration result.
            ucAccountEntity=ucAccountMapper.selectByUserTypeAndAppCodeAndStatusAndAccountNoOrRelatedMobileNumber(
                    alipayLoginReqVO.getUserType().shortValue(), alipayLoginReqVO.getAppCode(), AccountEnums.AccountStatusEnum.NORMAL.getValue(),phone);
            if(ucAccountEntity==null){
                return BaseResponse.error(ErrorEnum.LOGIN_WX_ERROR);
            }

            patientUserEntity.setUserId(data.getUserId());
            patientUserEntity.setContactMobile(phone);
            // For patient users, the patient row stored under the new user id replaces the
            // placeholder when found, so its status reaches the response; otherwise the
            // placeholder holding only the user id and mobile is kept.
            if (UserEnums.UserTypeEnum.PATIENT.getUserTypeValue().equals(alipayLoginReqVO.getUserType())) {
                Optional<UcPatientUserEntity> userEntityOptional = ucPatientUserMapper.findByUserId(data.getUserId());
                if (!userEntityOptional.isPresent()) {
                    BaseResponse.error(ErrorEnum.LOGIN_WX_ERROR);
                }

                if (userEntityOptional.isPresent()) {
                    patientUserEntity = userEntityOptional.get();
                }

            }

            //添加支付宝用户和app code等信息
            ucAlipayAuthEntity.setAccountId(data.getAccountId());
            ucAlipayAuthEntity.setAppCode(alipayLoginReqVO.getAppCode());
            ucAlipayAuthEntity.setAlipayUserId(response.getUserId());
            if (StringUtil.isBlank(alipayLoginReqVO.getAlipayUserId())){
                ucAlipayAuthEntity.setHeadPortrait(response.getAvatar());
                ucAlipayAuthEntity.setNickname(response.getNickName());
            }else {
                ucAlipayAuthEntity.setHeadPortrait("");
                ucAlipayAuthEntity.setNickname("");
            }

            ucAlipayAuthEntity.setStatus(WxAuthEnums.WxAuthStatusEnum.NORMAL.getValue());
            ucAlipayAuthEntity.setSubordinateType(alipayLoginReqVO.getSubordinateType());
            ucAlipayAuthEntity.setUserId(data.getUserId());
            // User type comes from the request here, whereas the other two branches take it from
            // the account.
            ucAlipayAuthEntity.setUserType(alipayLoginReqVO.getUserType().intValue());
            alipayAuthMapper.insert(ucAlipayAuthEntity);
        }

        // 获取用户的状态信息
        if (Objects.nonNull(ucAccountEntity)) {
            // Every branch that completes leaves ucAccountEntity non-null and reaches this point.
            // The one case that falls through is an existing authorization with no matching
            // account, which runs none of the three branches and ends in the failure below.
            return createAlipayLoginRespVO(ucAccountEntity, patientUserEntity, ucAlipayAuthEntity,alipayLoginReqVO,ip,source);
        }

        //登陆失败
        return BaseResponse.error("登陆失败！");
    }

    /**
     * 只支持code请求支付宝授权
     *
     * @param alipayUserInfoReqVo
     * @return
     */
    @Override
    public BaseResponse<AlipayUserInfoShareResponse> alipayUserinfo(AlipayUserInfoReqVo alipayUserInfoReqVo) {
        // Only exchanges the code for the Alipay profile, with no account lookup or write. The
        // data is wrapped in a success response even when alipayAuth returned none, so its error
        // message is not passed on.
        AlipayAuthReqVO alipayAuthReqVO = new AlipayAuthReqVO();
        alipayAuthReqVO.setCode(alipayUserInfoReqVo.getCode());
        alipayAuthReqVO.setAppCode(alipayUserInfoReqVo.getAppCode());
        BaseResponse<AlipayUserInfoShareResponse> userInfoShareResponseBaseResponse = alipayAuthService.alipayAuth(alipayAuthReqVO);
        AlipayUserInfoShareResponse response = userInfoShareResponseBaseResponse.getData();

        return BaseResponse.success(response);
    }


    /**
     * Expects a JSON string whose response field holds the AES-encrypted content. It decrypts that
     * content with the app config's secret in UTF-8 and returns the mobile field of the resulting
     * JSON.
     */
    public String alipayDncrypData(String encrypData, UcAlipayConfigEntity entity) throws Exception {
        log.info("支付宝手机号解析入参：{}", encrypData);
        //定义编码格式
        String charset = "UTF-8";
        //定义加密算法
        String encryptType = "AES";
        //入参中response字段为加密内容
        JSONObject json = JSON.parseObject(encrypData);
        // A missing response key makes get return null, and the toString call then throws outside
        // the try, so that case is not wrapped in the decryption-failure exception.
        String content = json.get("response").toString();
        log.info("开始解密:{}", content);
        //获取手机号
        String phone = null;
        try {
            //解密 content取入参里的response
            String plainData = AlipayEncrypt.decryptContent(content, encryptType, entity.getSecret(), charset);
            log.info("解密结果:{}", plainData);

            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(plainData);
            // Plaintext without a mobile field yields a null node and fails here, and the catch
            // turns that into the decryption-failure exception.
            phone = rootNode.get("mobile").asText();
        } catch (Exception e) {
            log.error("出现异常:"+e.getMessage(), e);
            // Any failure while reading the secret, decrypting or parsing is replaced by one
            // generic checked exception; the cause is only logged.
            throw new Exception("获取支付宝用户手机号解密失败");
        }
        log.info("解密手机号结果:{}", phone);

        return phone;
    }

    /**
     * 生成登录返回信息
     *
     * @param ucAccountEntity
     * @return
     */
    private BaseResponse<AlipayLoginRespVO> createAlipayLoginRespVO(UcAccountEntity ucAccountEntity,
                                                                   UcPatientUserEntity patientUserEntity,
                                                                   UcAlipayAuthEntity ucAlipayAuthEntity,
                                                                   AlipayLoginReqVO alipayLoginReqVO,
                                                                   String ip,
                                                                   String source) {


        // Carries the request's device, app and channel details plus the caller's ip into the
        // account service's login request.
        CloudAccountLoginReqVO accountLoginReqVO = new CloudAccountLoginReqVO();
        accountLoginReqVO.setLoginDeviceNum(alipayLoginReqVO.getLoginDeviceNum());
        accountLoginReqVO.setLoginDeviceType(alipayLoginReqVO.getLoginDeviceType());
        accountLoginReqVO.setAppCode(alipayLoginReqVO.getAppCode());
        accountLoginReqVO.setChannelCode(alipayLoginReqVO.getChannelCode());
        accountLoginReqVO.setLoginIp(ip);
        // loginInfoValid must run first, because its returned key is an input to genLoginToken.
        String tokenKey = accountService.loginInfoValid(accountLoginReqVO, ucAccountEntity);
        String loginToken = accountService.genLoginToken(accountLoginReqVO, ucAccountEntity, tokenKey, source);

        // Merges three sources: ids, type and statuses from the account; Alipay id, avatar,
        // nickname and subordinate type from the authorization row; and accountStatus from the
        // patient entity.
        AlipayLoginRespVO alipayLoginRespVO = new AlipayLoginRespVO();
                alipayLoginRespVO.setAccountId(ucAccountEntity.getAccountId());
                alipayLoginRespVO.setAccountStatus(patientUserEntity.getUserStatus());
                alipayLoginRespVO.setAccountType(ucAccountEntity.getAccountType());
                alipayLoginRespVO.setAlipayUserId(ucAlipayAuthEntity.getAlipayUserId());
                alipayLoginRespVO.setContactMobile(ucAccountEntity.getRelatedMobileNumber());
                alipayLoginRespVO.setHeadPortrait(ucAlipayAuthEntity.getHeadPortrait());
                alipayLoginRespVO.setAppCode(ucAccountEntity.getAppCode());
                alipayLoginRespVO.setIsActive(ucAccountEntity.getIsActive());
                alipayLoginRespVO.setNickname(ucAlipayAuthEntity.getNickname());
                alipayLoginRespVO.setUserId(ucAccountEntity.getUserId());
                alipayLoginRespVO.setSubordinateType(ucAlipayAuthEntity.getSubordinateType());
                alipayLoginRespVO.setUserType(ucAccountEntity.getUserType().intValue());
                alipayLoginRespVO.setStatus(ucAccountEntity.getStatus().intValue());
                alipayLoginRespVO.setToken(loginToken);

        return BaseResponse.success(alipayLoginRespVO);

    }

}
