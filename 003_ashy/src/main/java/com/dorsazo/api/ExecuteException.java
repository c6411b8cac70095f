/*
 * Carries an install or uninstall outcome as a numeric code plus a message; SystemApi uses it as
 * the error type of those AsyncResults. Because it extends Throwable directly, it is a checked
 * exception that catch (Exception e) does not catch.
 */
package com.dorsazo.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExecuteException extends Throwable {
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResultCode {}

    /**
     * 1 means success and every failure code is negative. ResultCode has source retention only and
     * does not restrict which int is passed.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FILE_NOT_FOUND = -1;
    public static final int RESULT_FILE_READ_ERROR = -2;
    public static final int RESULT_ALREADY_EXISTS = -10;
    public static final int RESULT_INVALID_APK = -11;
    public static final int RESULT_INSUFFICIENT_STORAGE = -12;
    public static final int RESULT_VERSION_DOWNGRADE = -13;
    public static final int RESULT_SIGNATURE_MISMATCH = -14;
    public static final int RESULT_VERIFICATION_FAILED = -15;
    public static final int RESULT_CANCELED = -101;
    public static final int RESULT_INTERNAL_ERROR = -100;

    public final int code;
    public final String msg;
    public ExecuteException(@ResultCode int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }
}
