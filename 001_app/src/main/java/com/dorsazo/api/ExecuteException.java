package com.dorsazo.api;

import androidx.annotation.Keep;

/**
 * 执行命令时，出现异常情况
 */
@Keep
public class ExecuteException extends Throwable {

    /**
     * Success is the only positive code. Failures are negative, with internal error and
     * cancellation at -100 and -101.
     */
    public final static int RESULT_SUCCESS = 1;
    public final static int RESULT_FILE_NOT_FOUND = -1;
    public final static int RESULT_FILE_READ_ERROR = -2;
    public final static int RESULT_ALREADY_EXISTS = -10;
    public final static int RESULT_INVALID_APK = -11;
    public final static int RESULT_INSUFFICIENT_STORAGE = -12;
    public final static int RESULT_VERSION_DOWNGRADE = -13;
    public final static int RESULT_SIGNATURE_MISMATCH = -14;
    public final static int RESULT_VERIFICATION_FAILED = -15;
    public final static int RESULT_INTERNAL_ERROR = -100;
    public final static int RESULT_CANCELED = -101;


    public final int code;
    public final String msg;

    /**
     * Extends Throwable directly, so catch (Exception e) blocks do not catch it.
     */
    public ExecuteException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }
}
