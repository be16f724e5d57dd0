/*
 * Issues and checks short image captchas held in an in-memory Caffeine cache keyed by a random
 * UUID. generateCaptcha draws a four-character code, renders it through VerificationCode and
 * stores it with a failure count of zero. verifyCaptcha looks the id up and compares
 * case-insensitively. On success it removes the entry; on failure it replaces the entry with one
 * whose count is one higher. Entries expire five minutes after their last write, and at most about
 * 1000 are kept, so a captcha can be evicted before it is used.
 */
package org.zaldaria.auth.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.zaldaria.auth.model.CaptchaData;
import org.zaldaria.auth.utils.VerificationCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CaptchaService {
    private static final Logger log = LoggerFactory.getLogger(CaptchaService.class);
    private final Cache<String, CaptchaData> captchaCache = Caffeine.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES) // 5分钟过期
            .maximumSize(1000) // 最大缓存1000个验证码
            .recordStats()
            .build();

    // 配置参数
    private static final int MAX_FAILED_ATTEMPTS = 5; // 最大失败次数
    private static final long LOCK_TIME_MINUTES = 5; // 锁定时间（分钟）
    // 默认字符集：字母(A-Z,a-z)+数字(0-9)
    private static final String DEFAULT_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    // 验证码长度
    private static final int CODE_LENGTH = 4;

    // 随机数生成器
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 生成默认字符集的验证码（字母+数字，长度由参数指定）
     *
     * @return 生成的验证码字符串
     */
    public static String generateRandomCode(final int length) {
        return generateRandomCode(length, DEFAULT_CHARACTERS);
    }

    /**
     * 生成自定义字符集的验证码
     *
     * @param length 验证码长度（必须大于0）
     * @param charSet 自定义字符集（不能为空）
     * @return 生成的验证码字符串
     */
    public static String generateRandomCode(final int length, final String charSet) {
        if (length < 1) {
            throw new IllegalArgumentException("The length of the verification code must be greater than 0.");
        }
        if (charSet == null || charSet.isEmpty()) {
            throw new IllegalArgumentException("The character set cannot be empty.");
        }

        // 将字符集转换为列表并打乱顺序
        List<Character> chars = charSet.chars()
                .mapToObj(c -> (char) c)
                .collect(Collectors.toList());
        Collections.shuffle(chars);

        // 随机抽取指定长度的字符
        StringBuilder code = new StringBuilder();
        // Each position is drawn independently with SecureRandom, so characters can repeat. Four
        // characters over the 62 default symbols give 62^4 = 14,776,336 possible codes, and
        // duplicate characters in charSet raise their odds.
        for (int i = 0; i < length; i++) {
            int index = RANDOM.nextInt(chars.size());
            code.append(chars.get(index));
        }

        return code.toString();
    }


    /**
     * 生成验证码
     */
    public Map<String, String> generateCaptcha() throws IOException {
        log.info("Cache Statistics {}", captchaCache.stats());

        // 生成验证码内容
        String code = generateRandomCode(CODE_LENGTH);
        // The UUID is the only handle the client gets. The code itself stays server-side and
        // leaves only as the rendered PNG data URI.
        String captchaId = UUID.randomUUID().toString();
        // 生成图形验证码
        String imageBase64 = VerificationCode.generateCaptcha(code);

        // 存入缓存（添加创建时间）
        captchaCache.put(captchaId, new CaptchaData(code, 0, System.currentTimeMillis()));

        // 返回结果
        return Map.of(
                "captchaId", captchaId,
                "imageBase64", "data:image/png;base64," + imageBase64
        );
    }

    /**
     * 校验验证码
     */
    public boolean verifyCaptcha(final String captchaId, final String userInput) {
        // 1. 校验captchaId是否存在
        CaptchaData data = captchaCache.getIfPresent(captchaId);
        if (data == null) {
            return false; // 验证码不存在或已过期
        }

        // 2. 检查是否超过最大失败次数
        if (data.getFailedAttempts() >= MAX_FAILED_ATTEMPTS) {
            // After five recorded failures, the next call removes the entry and returns false
            // whatever the input, so even the right code fails from then on.
            captchaCache.invalidate(captchaId); // 直接移除验证码
            return false;
        }

        // 3. 校验验证码内容（忽略大小写）
        boolean isValid = data.getCode().equalsIgnoreCase(userInput);

        if (isValid) {
            // 验证成功：移除验证码
            captchaCache.invalidate(captchaId);
            return true;
        } else {
            // 验证失败：增加失败次数
            CaptchaData captchaData = new CaptchaData(
                    data.getCode(),
                    data.getFailedAttempts() + 1,
                    data.getCreateTime()
            );
            // The put restarts the five-minute expiry while carrying over the original creation
            // time, so each wrong answer extends the captcha's life.
            captchaCache.put(captchaId, captchaData);
            return false;
        }
    }

    /**
     * 获取验证码状态
     */
    public Map<String, Object> getCaptchaStatus(final String captchaId) {
        CaptchaData data = captchaCache.getIfPresent(captchaId);
        if (data == null) {
            return Map.of("valid", false, "remainingAttempts", 0);
        }

        // remainingAttempts counts down from 5 to 0, e.g. after two failures it reports 3. Unknown
        // or expired ids report valid false with 0.
        return Map.of(
                "valid", true,
                "remainingAttempts", MAX_FAILED_ATTEMPTS - data.getFailedAttempts()
        );
    }
}
