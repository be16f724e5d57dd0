/*
 * Failed logins of one username: the count, the time a lock ends (0 when none) and the time of the
 * last failure. From three failures on a captcha is asked; ten lock the account.
 */
package org.zaldaria.auth.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LoginAttempt {
    private static final int CAPTCHA_AFTER_FAILURES = 3;

    private final int failedAttempts;
    private final long lockExpireTime;
    private final long lastFailedTime;

    public boolean isLocked() {
        return lockExpireTime > System.currentTimeMillis();
    }

    public boolean requireCaptcha() {
        return failedAttempts >= CAPTCHA_AFTER_FAILURES;
    }
}
