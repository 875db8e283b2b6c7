/*
 * Handles Baidu mini-program login: it exchanges a login code for an openid and session key,
 * decrypts the user's phone number, binds accounts and records authorization flags. getPhoneNumber
 * and getBdOpenid both go through getSessionkey, which calls getAccessToken first, so a token is
 * needed before any code exchange. Access tokens are shared through Redis under a per-app key and
 * are also written to the Baidu config row, where getbdAccessToken reads them back. bdBinding
 * keeps the auth table in step with the request, and getBdEmpower and getEmpowerTime read and
 * write the authorization table by swan id.
 */
package com.tormeria.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.common.enums.ErrorEnum;
import com.tormeria.common.pojo.login.UcWxAuthRespVo;
import com.tormeria.common.pojo.login.WxBindingReqVo;
import com.tormeria.common.pojo.vo.BaiduEmpowerResVo;
import com.tormeria.common.pojo.vo.GetBdEmpowerReqVo;
import com.tormeria.common.pojo.vo.GetWxOpenidReqVO;
import com.tormeria.common.pojo.vo.GetWxOpenidRespVO;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.server.config.ProjProperties;
import com.tormeria.server.enums.WxAuthEnums;
import com.tormeria.server.pojo.bo.BaiduLoginDTO;
import com.tormeria.server.pojo.entity.UcBaiduConfigEntity;
import com.tormeria.server.pojo.entity.UcBaiduEmpowerConfigEntity;
import com.tormeria.server.pojo.entity.UcWxAuthEntity;
import com.tormeria.server.repository.BaiduConfigMapper;
import com.tormeria.server.repository.UcBaiduEmpowerMapper;
import com.tormeria.server.repository.UcBdAuthMapper;
import com.tormeria.server.service.BaiduAuthService;
import com.tormeria.server.service.BaseService;
import com.tormeria.server.util.BaiduUtil;
import com.tormeria.server.util.HttpKit;
import com.tormeria.server.util.RedisUtil;
import com.tormeria.server.util.WXLabelUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class BaiduAuthServiceImpl extends BaseService implements BaiduAuthService {

    private static final Logger log = LoggerFactory.getLogger(BaiduAuthServiceImpl.class);

    @Autowired
    protected UcBdAuthMapper ucBdAuthMapper;
    @Autowired
    private BaiduConfigMapper baiduConfigMapper;
    @Autowired
    private UcBaiduEmpowerMapper ucBaiduEmpowerMapper;
    @Resource
    private RedisTemplate redisTemplate;
    @Autowired
    protected ProjProperties projProperties;
    @Autowired
    private RedisUtil redisUtil;

    @Override
    public BaseResponse<BaiduLoginDTO> getPhoneNumber(String encrypdata, String ivdata, String code, String appCode,String unionId) {
        // Logs the code under the label sessionId; only encrypdata, ivdata and code are required
        // here, while appCode and unionId are not checked.
        log.info("获取百度手机号 [入参]encrypdata: {}, ivdata: {}, sessionId: {}", encrypdata, ivdata, code);
        if (StringUtils.isEmpty(encrypdata) || StringUtils.isEmpty(ivdata) || StringUtils.isEmpty(code)) {
            return BaseResponse.error(ErrorEnum.INVALID_PARAMETER);
        }
        String sessionkey = null;
        // The session key must be fetched first, since it carries the openid for the mapping call
        // and the key for decryption; its error message is passed through unchanged.
        BaseResponse<BaiduLoginDTO> sessionkeyRes = getSessionkey( code,  appCode);
        if(!sessionkeyRes.isSuccess()){
            log.error("百度获取sessionkey 失败=={}",sessionkeyRes.getMsg());
            return BaseResponse.error(sessionkeyRes.getMsg());
        }
        // getSessionkey has already loaded this row, and it is loaded again here because its app
        // key is sent in the mapping request.
        UcBaiduConfigEntity baiduConfigEntity = baiduConfigMapper.getByAppCode(appCode);
        if (null == baiduConfigEntity) {
            return BaseResponse.error("获取数据库配置失败");
        }

        try {
            //  调用百度swanid 和 openid 映射关系接口
            Map<String, String> swanOpenAdd=new HashMap<>();
            swanOpenAdd.put("openid",sessionkeyRes.getData().getOpenId());
            // The swanid is the unionId argument, and app_code carries the app key, not the app
            // code.
            swanOpenAdd.put("swanid",unionId);
            swanOpenAdd.put("app_code",baiduConfigEntity.getAppKey());
            String s = HttpKit.jsonPost(projProperties.getSwanOpenAdd(),  JSONObject.toJSONString(swanOpenAdd));
            log.info("调用百度swanid 和 openid 映射关系接口OUT" + s);
            JSONObject swanOpenAddJsonObject = JSONObject.parseObject(s);
            // The mapping response must hold a non-null data field; otherwise the phone number is
            // never decrypted and BD_GET_PHONE_FAILED is returned.
            if (swanOpenAddJsonObject == null || swanOpenAddJsonObject.isEmpty()
                    || null == swanOpenAddJsonObject.get("data")) {
                log.info("调用百度swanid 和 openid 映射关系接口失败");
                return BaseResponse.error(ErrorEnum.BD_GET_PHONE_FAILED);
            }

            sessionkey = sessionkeyRes.getData().getSessionKey();
            // Decrypts the payload with the session key and iv; a bad key or iv either throws,
            // which the catch turns into BD_GET_PHONE_FAILED, or gives text without a mobile
            // field.
            String result = new BaiduUtil().decrypt(encrypdata, sessionkey, ivdata);
            JSONObject jsonObject = JSONObject.parseObject(result);
            // 获取手机号码解密失败
            if (jsonObject == null || jsonObject.isEmpty()
                    || null == jsonObject.get("mobile")) {
                log.info("获取微信小程序手机号 jsonObject.isEmpty");
                return BaseResponse.error(ErrorEnum.BD_GET_PHONE_FAILED);
            }
            String phoneNumber = (String) jsonObject.get("mobile");
            // Reuses the DTO from getSessionkey, so the response carries openId, sessionKey and
            // the decrypted phone number together.
            BaiduLoginDTO baiduLoginDTO= sessionkeyRes.getData();
            baiduLoginDTO.setPhoneNumber(phoneNumber);
            return BaseResponse.success(baiduLoginDTO);
        } catch (Exception e) {
            // Any exception from the HTTP call, JSON parsing, decryption or the String cast of
            // mobile ends here.
            log.info("获取微信手机号失败 {}", e);
            return BaseResponse.error(ErrorEnum.BD_GET_PHONE_FAILED);
        }
    }

    /**
     * 获取百度sessionkey
     *
     * @param code
     * @return
     */
    private BaseResponse<BaiduLoginDTO> getSessionkey(String code, String appCode) {
        try {
            // Fetches the token (cached or fresh) for this appCode, then exchanges the code for a
            // session key and openid.
            String accessToken = null;
            BaseResponse<String> accessTokenRes = getAccessToken(appCode);
            if(!accessTokenRes.isSuccess()){
                log.error("百度获取accessToken 失败=={}",accessTokenRes.getMsg());
                return BaseResponse.error(accessTokenRes.getMsg());
            }else {
                accessToken=accessTokenRes.getData();
            }
            // 获取sessionkey
            String sessionkeyRes = HttpKit.get(projProperties.getGetSessionKeyUrl() + "?access_token=" + accessToken + "&code=" + code);
            JSONObject jsonObject = JSONObject.parseObject(sessionkeyRes);
            // The fields are read from the nested data object; if data or the whole response is
            // missing, the resulting exception is caught below and gives BD_GET_SESSIONKEY_FAILED.
            JSONObject data = (JSONObject) jsonObject.get("data");
            // Both session_key and open_id must be present; either one alone is treated as
            // failure.
            if (jsonObject == null || jsonObject.isEmpty()
                    || null == data.get("session_key") || null == data.get("open_id")) {
                log.info("获取百度sessionkey jsonObject.isEmpty");
                return BaseResponse.error(ErrorEnum.BD_GET_SESSIONKEY_FAILED);
            }
            String sessionKey = (String) data.get("session_key");
            String openId = (String) data.get("open_id");
            BaiduLoginDTO baiduLoginDTO = new BaiduLoginDTO();
            baiduLoginDTO.setOpenId(openId);
            baiduLoginDTO.setSessionKey(sessionKey);

            return BaseResponse.success(baiduLoginDTO);
        } catch (Exception e) {
            log.info("获取百度accessToken失败 {}", e);
            return BaseResponse.error(ErrorEnum.BD_GET_SESSIONKEY_FAILED);
        }
    }

    /**
     * 获取百度accessToken
     *
     * @return
     */
    private BaseResponse<String> getAccessToken(String appCode) {
        try {
            // An unknown appCode gives a null row, and the first dereference throws into the
            // catch, returning BD_GET_TOKEN_FAILED.
            UcBaiduConfigEntity baiduConfigEntity = baiduConfigMapper.getByAppCode(appCode);
            // The cache key is built from the stored app code, e.g. app code "X" gives
            // "X_BAIDU_ACCESSTOKEN", so each app has its own cached token.
            String accessid = baiduConfigEntity.getAppCode() + "_BAIDU_ACCESSTOKEN";
            Object accessTokenObject = redisUtil.get(accessid);
            if (accessTokenObject != null) {
                log.info("==从缓存中获取AccessToken==");
                return BaseResponse.success(accessTokenObject.toString());
            }
            // 如果缓存中没有
            String accessTokenRes = HttpKit.get(projProperties.getGetAccessTokenUrl()
                    + "?grant_type=client_credentials&client_id=" + baiduConfigEntity.getAppKey()
                    + "&client_secret=" + baiduConfigEntity.getAppSecret()
                    + "&scope=smartapp_snsapi_base");
            JSONObject jsonObject = JSONObject.parseObject(accessTokenRes);
            String accessToken = (String) jsonObject.get("access_token");
            // A response without access_token is a failure, and nothing is cached or stored.
            if (accessToken == null) {
                return BaseResponse.error(ErrorEnum.BD_GET_TOKEN_FAILED);
            }
            // 缓存29天
            redisTemplate.opsForValue().set(accessid, accessToken, 29, TimeUnit.DAYS);
            baiduConfigEntity.setAccessToken(accessToken);
            // Also persists the token on the config row; getbdAccessToken reads only this stored
            // value, not the cache.
            baiduConfigMapper.updateBaiduConfigEntityById(baiduConfigEntity);
            log.info("==更新数据库AccessToken==");
            return BaseResponse.success(accessToken);
        } catch (Exception e) {
            log.info("获取百度accessToken失败 {}", e);
            return BaseResponse.error(ErrorEnum.BD_GET_TOKEN_FAILED);
        }
    }

    @Override
    public BaseResponse<UcWxAuthRespVo> bdBinding(WxBindingReqVo wxBindingReqVo) {
        log.info("微信账号绑定  关注微信公众号  请求参数{}", wxBindingReqVo);
        // Runs on its own thread so the binding does not wait on it; an exception thrown there
        // does not reach this method or change its response.
        new Thread(() -> WXLabelUtil.accessToken(restTemplate,redisUtil,
                projProperties.getWxAppid(), projProperties.getWxSecret(), wxBindingReqVo.getWxOpenid(), "用户")).start();
        log.info("微信账号绑定 入参：wxBindingReqVo：{}", wxBindingReqVo);
        //根据openid 查询表，已openid为主，完成绑定
        Optional<UcWxAuthEntity> wxopenIdOptional = ucBdAuthMapper.findByWxOpenidAndSubordinateTypeAndAppIdTypeAndStatus(wxBindingReqVo.getWxOpenid(), wxBindingReqVo.getSubordinateType(), wxBindingReqVo.getAppIdType(), WxAuthEnums.WxAuthStatusEnum.NORMAL.getValue());
        //根据userId 查询表，已userId为主
        Optional<UcWxAuthEntity> userOptional = ucBdAuthMapper.findByUserIdAndUserType(wxBindingReqVo.getUserId(),wxBindingReqVo.getUserType());
        boolean userIdExist = userOptional.isPresent();
        boolean openIdExist = wxopenIdOptional.isPresent();
        log.info("微信账号绑定 userIdExist:{},openIdExist:{}", userIdExist, openIdExist);
        // Neither row exists: a new NORMAL row is saved with the request's fields and both
        // timestamps set.
        if (!userIdExist && !openIdExist) {
            //userId 为空---openid为空
            UcWxAuthEntity wxAuth = new UcWxAuthEntity();
            BeanUtils.copyProperties(wxBindingReqVo, wxAuth);
            wxAuth.setCreateTime(new Date());
            wxAuth.setUpdateTime(new Date());
            wxAuth.setStatus(WxAuthEnums.WxAuthStatusEnum.NORMAL.getValue());
            ucBdAuthMapper.save(wxAuth);
            log.info("微信账号绑定 新增 成功 {}", wxAuth);
            return BaseResponse.success(buildWxBaseRespVo(wxAuth));
        }  else if (openIdExist && userIdExist) {
            //userId 不为空----openId不为空
            // 判断两条数据之前的用户信息 是不是同一个
            if (userOptional.get().getAccountId().equals(wxopenIdOptional.get().getAccountId())) {
                // 同一条数据
                log.info("微信账号绑定 同一条记录 成功 {}", wxopenIdOptional.get());
                return BaseResponse.success(buildWxBaseRespVo(wxopenIdOptional.get()));
            } else {

                //根据openid查到的记录设为解绑状态
                UcWxAuthEntity openidWxAuth = wxopenIdOptional.get();
                // Different accounts, e.g. the openid row on account A and the user row on account
                // B: A's row becomes UNBIND, and B's row is then overwritten from the request and
                // set to NORMAL.
                openidWxAuth.setStatus(WxAuthEnums.WxAuthStatusEnum.UNBIND.getValue());
                ucBdAuthMapper.updateByPrimaryKeySelective(openidWxAuth);
                //根据userId 来更新数据
                UcWxAuthEntity userIdWxAuth = userOptional.get();
                // copyProperties overwrites the existing row's fields with those of the request,
                // which can include its id if the request carries one.
                BeanUtils.copyProperties(wxBindingReqVo, userIdWxAuth);
                userIdWxAuth.setStatus(WxAuthEnums.WxAuthStatusEnum.NORMAL.getValue());
                userIdWxAuth.setUpdateTime(new Date());
                ucBdAuthMapper.updateByPrimaryKeySelective(userIdWxAuth);
                log.info("openid,userid均已存在，两条记录，先解绑再更新绑定--》{}", JSON.toJSONString(userIdWxAuth));
                return BaseResponse.success(buildWxBaseRespVo(userIdWxAuth));
            }
        } else if (openIdExist) {
            UcWxAuthEntity openidWxAuth = wxopenIdOptional.get();
            openidWxAuth.setStatus(WxAuthEnums.WxAuthStatusEnum.UNBIND.getValue());
            ucBdAuthMapper.updateByPrimaryKeySelective(openidWxAuth);
            log.info("openid已存在，先解绑--》{}", openidWxAuth.getAccountId());
            UcWxAuthEntity userIdWxAuth = new UcWxAuthEntity();
            BeanUtils.copyProperties(wxBindingReqVo, userIdWxAuth);
            userIdWxAuth.setStatus(WxAuthEnums.WxAuthStatusEnum.NORMAL.getValue());
            userIdWxAuth.setCreateTime(new Date());
            log.info("openid已存在，再添加绑定--》{}", JSON.toJSONString(userIdWxAuth));
            // insertSelective is called here instead of save, and only createTime is set before
            // it.
            ucBdAuthMapper.insertSelective(userIdWxAuth);
            return BaseResponse.success(buildWxBaseRespVo(userIdWxAuth));
        } else {
            // Only the user row exists: it is updated in place with the request's openid and set
            // back to NORMAL.
            UcWxAuthEntity wxAuthEntity = userOptional.get();
            //userId存在 根据userId 来更新数据
            BeanUtils.copyProperties(wxBindingReqVo, wxAuthEntity);
            wxAuthEntity.setStatus(WxAuthEnums.WxAuthStatusEnum.NORMAL.getValue());
            wxAuthEntity.setUpdateTime(new Date());
            ucBdAuthMapper.updateByPrimaryKeySelective(wxAuthEntity);
            log.info("微信账号绑定 userId存在 成功 {}", wxAuthEntity);
            return BaseResponse.success(buildWxBaseRespVo(wxAuthEntity));
        }
    }


    @Override
    public BaseResponse<GetWxOpenidRespVO> getBdOpenid(GetWxOpenidReqVO getWxOpenidReqVO) {
        // The request's appIdType is used as the app code for the token and config lookup.
        BaseResponse<BaiduLoginDTO> sessionkeyRes = getSessionkey( getWxOpenidReqVO.getCode(),  getWxOpenidReqVO.getAppIdType());
        if(!sessionkeyRes.isSuccess()){
            log.error("百度获取sessionkey 失败=={}",sessionkeyRes.getMsg());
            return BaseResponse.error(sessionkeyRes.getMsg());
        }
        GetWxOpenidRespVO getWxOpenidRespVO = new GetWxOpenidRespVO();
        getWxOpenidRespVO.setOpenid(sessionkeyRes.getData().getOpenId());
        return BaseResponse.success(getWxOpenidRespVO);
    }

    @Override
    public BaseResponse<String> getbdAccessToken(String appCode) {
        UcBaiduConfigEntity baiduConfigEntity = baiduConfigMapper.getByAppCode(appCode);
        // Fails when the app is unknown or when no token has yet been stored by getAccessToken.
        if(null==baiduConfigEntity || null == baiduConfigEntity.getAccessToken()){
            return BaseResponse.error("获取百度AccessToken失败");
        }
        return BaseResponse.success(baiduConfigEntity.getAccessToken());
    }

    @Override
    public BaseResponse<Boolean> getBdEmpower(GetBdEmpowerReqVo getBdEmpowerReqVo) {
        // isQuery equal to 1 only reports whether a row exists for the swan id; any other value
        // records the authorization and always answers true.
        if(getBdEmpowerReqVo.getIsQuery()==1){
            UcBaiduEmpowerConfigEntity ucBaiduEmpowerConfigEntity = ucBaiduEmpowerMapper.getBySwanId(getBdEmpowerReqVo.getSwanid());
            if(null!=ucBaiduEmpowerConfigEntity){
                return BaseResponse.success(true);
            }else {
                return BaseResponse.success(false);
            }
        }else {
            UcBaiduEmpowerConfigEntity ucBaiduEmpowerConfigEntity = ucBaiduEmpowerMapper.getBySwanId(getBdEmpowerReqVo.getSwanid());
            if(null!=ucBaiduEmpowerConfigEntity){
                // An existing row is passed back unchanged to the update, so the stored flag and
                // createTime stay as they were.
                ucBaiduEmpowerMapper.updateBaiduConfigEntityById(ucBaiduEmpowerConfigEntity);
            }else {
                ucBaiduEmpowerConfigEntity = new UcBaiduEmpowerConfigEntity();
                // New rows are marked authorized (isEmpower 1) and given the current time as
                // createTime.
                ucBaiduEmpowerConfigEntity.setIsEmpower(1);
                ucBaiduEmpowerConfigEntity.setCreateTime(new Date());
                ucBaiduEmpowerConfigEntity.setSwanId(getBdEmpowerReqVo.getSwanid());
                ucBaiduEmpowerMapper.insertSelective(ucBaiduEmpowerConfigEntity);
            }
            return BaseResponse.success(true);
        }
    }

    @Override
    public BaseResponse<BaiduEmpowerResVo> getEmpowerTime(GetBdEmpowerReqVo getBdEmpowerReqVo) {
        // Returns the stored row's fields copied into the response object, or an error when the
        // swan id has no row.
        UcBaiduEmpowerConfigEntity ucBaiduEmpowerConfigEntity = ucBaiduEmpowerMapper.getBySwanId(getBdEmpowerReqVo.getSwanid());
        if (null != ucBaiduEmpowerConfigEntity) {
            BaiduEmpowerResVo baiduEmpowerResVo = new BaiduEmpowerResVo();
            BeanUtils.copyProperties(ucBaiduEmpowerConfigEntity, baiduEmpowerResVo);
            return BaseResponse.success(baiduEmpowerResVo);
        } else {
            return BaseResponse.error("未查寻到相关数据");
        }
    }


    /**
     * 构建 微信授权信息返回 对象
     *
     * @param ucWxAuthEntity 用户微信授权信息
     * @return 返回用户微信授权信息
     */
    private UcWxAuthRespVo buildWxBaseRespVo(UcWxAuthEntity ucWxAuthEntity) {
        UcWxAuthRespVo ucWxAuthRespVo = new UcWxAuthRespVo();
        BeanUtils.copyProperties(ucWxAuthEntity, ucWxAuthRespVo);
        // isPerfect is false only when both nickname and head portrait are empty; either one alone
        // makes it true.
        if(org.apache.commons.lang.StringUtils.isEmpty(ucWxAuthEntity.getNickname()) && org.apache.commons.lang.StringUtils.isEmpty(ucWxAuthEntity.getHeadPortrait())) {
            ucWxAuthRespVo.setIsPerfect(false);
        } else {
            ucWxAuthRespVo.setIsPerfect(true);
        }
        log.info("微信授权信息==>{}", JSON.toJSONString(ucWxAuthRespVo));
        return ucWxAuthRespVo;
    }

}
