/*
 * Decrypts Baidu mini-program payloads and returns only the embedded user data.
 */
package com.tormeria.server.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BaiduUtil {

    /**
     * 百度小程序数据解密：AES-192-CBC，明文为 16 字节随机串 + 4 字节长度 + 用户数据 + app key
     *
     * @return 用户数据
     */
    public String decrypt(String data, String sessionKey, String iv) throws Exception {
        Base64.Decoder decoder = Base64.getDecoder();
        // NoPadding leaves the decrypted bytes as they are, so the length field, not padding,
        // marks where the user data ends.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decoder.decode(sessionKey), "AES"),
                new IvParameterSpec(decoder.decode(iv)));
        byte[] plain = cipher.doFinal(decoder.decode(data));
        // Bytes 16 to 19 hold a big-endian length; for 00 00 00 05 the result is the five bytes
        // from offset 20, skipping the random prefix and the trailing app key.
        int length = ByteBuffer.wrap(plain, 16, 4).getInt();
        return new String(plain, 20, length, StandardCharsets.UTF_8);
    }
}
