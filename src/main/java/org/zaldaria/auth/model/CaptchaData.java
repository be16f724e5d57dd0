/*
 * A captcha kept on the server: its code, the wrong answers given so far and when it was made.
 */
package org.zaldaria.auth.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CaptchaData {
    private final String code;
    private final int failedAttempts;
    private final long createTime;
}
