package com.dorsazo.api;

import android.os.ParcelFileDescriptor;

import androidx.annotation.Keep;

import app.expr.ExpressionException;

/**
 * 调试接口
 */
@Keep
public interface DebugApi extends OpenApi {

    /**
     * API 版本号
     */
    @Keep
    int API_VERSION = 1;

    /**
     * Result payload that can carry text and/or an open file descriptor. pfdSize is a decimal
     * string, as RunContext builds it.
     */
    @Keep
    class Data {
        public final boolean isError;
        public final String text;
        public final ParcelFileDescriptor pfd;
        public final String pfdName;
        public final String pfdSize;
        public Data(boolean isError, String text,
                    ParcelFileDescriptor pfd, String pfdName, String pfdSize) {
            this.isError = isError;
            this.text = text;
            this.pfd = pfd;
            this.pfdName = pfdName;
            this.pfdSize = pfdSize;
        }
    }

    /**
     * 命令
     */
    @Keep
    class CmdInfo {
        public final String cmd;
        public final String desc;
        public final String[] help;
        /**
         * help is varargs, so omitting it yields an empty array; getHelp() also tolerates an
         * explicit null.
         */
        public CmdInfo(String cmd, String desc, String ... help) {
            this.cmd = cmd;
            this.desc = desc;
            this.help = help;
        }
    }
    /**
     * 处理用户命令请求接口
     */
    @Keep
    interface ICmdHandler {
        /**
         * 执行命令
         * @param session 命令会话 ID
         * @param cmd 命令字符串
         * @param params 参数列表
         */
        void handleCmd(String session, String cmd, String[] params);
        /**
         * 获取命令信息
         * @return 命令信息
         */
        CmdInfo getInfo();
    }

    /**
     * Bind shell service
     */
    void bindShell();

    /**
     * 获取ART虚拟机堆内存等信息
     * @return ART虚拟机堆内存等信息
     */
    @Keep
    String getArtDump();

    /**
     * 执行命令
     * @return 结果
     */
    @Keep
    Object executeRun(String cmd) throws ExpressionException;

    /**
     * 执行预设对象
     * @return 操作是否成功
     */
    @Keep
    boolean executePresetObject(String objKey, Object params);

    /**
     * 注册命令处理器
     * @param handler 命令处理器
     * @return 操作是否成功
     */
    @Keep
    boolean registerCmdHandler(ICmdHandler handler);

    /**
     * 发送命令处理结果
     * @param session 命令会话 ID
     * @param msg 结果返回消息
     * @param extra 结果数据信息
     * @return 操作是否成功
     */
    @Keep
    boolean postCmdResult(String session, String msg, Data extra);

}
