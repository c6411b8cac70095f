package com.dorsazo.api;

import android.content.ComponentName;

import androidx.annotation.Keep;
import monitor.SystemApiImpl;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 系统控制接口
 */
@Keep
public interface SystemApi extends OpenApi {

    /**
     * 获取系统属性
     * @param key key
     * @param def default value
     */
    @Keep
    default String getProp(String key, String def) {
        return SystemApiDefaults.getProp(this, key, def);
    }

    /**
     * 获取 mac 地址
     * @return mac 地址
     */
    @Keep
    default String getMac() {
        return SystemApiDefaults.getMac(this);
    }

    /**
     * 关机
     * @param force 是否强制执行
     * @return 操作是否成功
     */
    @Keep
    default boolean shutdown(boolean force) {
        return SystemApiDefaults.shutdown(this, force);
    }
    /**
     * 重启
     * @param force 是否强制执行
     * @return 操作是否成功
     */
    @Keep
    default boolean reboot(boolean force) {
        return SystemApiDefaults.reboot(this, force);
    }
    /**
     * 唤醒设备
     * @param timeout 超时
     * @return 操作是否成功
     */
    @Keep
    default boolean wakeUp(long timeout) {
        return SystemApiDefaults.wakeUp(this, timeout);
    }
    /**
     * 休眠设备
     * @param timeout 超时
     * @return 操作是否成功
     */
    @Keep
    default boolean gotoSleep(long timeout) {
        return SystemApiDefaults.gotoSleep(this, timeout);
    }
    /**
     * shell 截图
     * @param tmpFile 临时文件
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @param timeout 超时
     * @return 执行返回值
     */
    @Keep
    default boolean screenshot(File tmpFile, int maxWidth, int maxHeight, long timeout) {
        return SystemApiDefaults.screenshot(this, tmpFile, maxWidth, maxHeight, timeout);
    }
    /**
     * 安装应用
     * @param apkPath 应用路径
     * @param flags 安装选项
     * @return 执行返回值
     */
    @Keep
    default AsyncResult<Void, ExecuteException> installApp(File apkPath, int flags) {
        return SystemApiDefaults.installApp(this, apkPath, flags);
    }
    /**
     * 卸载应用
     * @param packageName 应用 PKG
     * @param flags 卸载选项
     * @return 执行返回值
     */
    @Keep
    default AsyncResult<Void,ExecuteException> uninstallApp(String packageName, int flags) {
        return SystemApiDefaults.uninstallApp(this, packageName, flags);
    }
    /**
     * shell 录屏
     * @param tmpFile 临时文件
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @param bitRate 码率
     * @param timeLimit 录屏时长
     * @return 执行返回值
     */
    @Keep
    default AsyncResult<File,IOException> screenrecord(File tmpFile, int maxWidth, int maxHeight, int bitRate, int timeLimit) {
        return SystemApiDefaults.screenrecord(this, tmpFile, maxWidth, maxHeight, bitRate, timeLimit);
    }
    /**
     * 获取 PowerWhiteList
     * @return 执行返回值
     */
    @Keep
    default List<String> getPowerWhitelist() {
        return SystemApiDefaults.getPowerWhitelist(this);
    }
    /**
     * 添加 PowerWhiteList
     * @param packageName 应用包名
     * @return 执行返回值
     */
    @Keep
    default boolean addPowerWhitelist(String packageName) {
        return SystemApiDefaults.addPowerWhitelist(this, packageName);
    }
    /**
     * 删除 PowerWhiteList
     * @param packageName 应用包名
     * @return 执行返回值
     */
    @Keep
    default boolean removePowerWhitelist(String packageName) {
        return SystemApiDefaults.removePowerWhitelist(this, packageName);
    }
    /**
     * 获取内存信息
     * @return 内存信息
     */
    @Keep
    default String dumpMemInfo() {
        return SystemApiDefaults.dumpMemInfo(this);
    }
    /**
     * 获取 CPU 信息
     * @return CPU 信息
     */
    @Keep
    default String dumpCpuInfo() {
        return SystemApiDefaults.dumpCpuInfo(this);
    }
    /**
     * 启用无障碍服务
     * @param component 待操作的服务
     * @param enable 是否启用
     * @return 执行返回值
     */
    @Keep
    default boolean enableAccessibility(ComponentName component, boolean enable) {
        return SystemApiDefaults.enableAccessibility(this, component, enable);
    }
    /**
     * 开启/关闭系统功能
     */
    @Keep
    default boolean enableSystemFunction(String cmd, boolean enable) {
        return SystemApiDefaults.enableSystemFunction(this, cmd, enable);
    }

    /**
     * 获取系统功能是否开启
     */
    @Keep
    default boolean isSystemFunctionEnable(String cmd) {
        return SystemApiDefaults.isSystemFunctionEnable(this, cmd);
    }
    /**
     * 授予 Runtime Permission 权限
     * @param packageName 操作的包名
     * @param permissionAlias 权限
     */
    @Keep
    default boolean grantRuntimePermission(String packageName, String permissionAlias) {
        return SystemApiDefaults.grantRuntimePermission(this, packageName, permissionAlias);
    }
    /**
     * 获取 SystemControl 数值
     *
     * @param controller 控制器名称
     * @return 控制器数值
     */
    @Keep
    default int getSystemControl(String controller) {
        return SystemApiDefaults.getSystemControl(this, controller);
    }
    /**
     * 设置 SystemControl 数值
     * 同 {@link #getSystemControl(String)}
     * @param controller 控制器名称
     * @param value 控制器数值
     * @return 结果
     */
    @Keep
    default boolean setSystemControl(String controller, int value) {
        return SystemApiDefaults.setSystemControl(this, controller, value);
    }

    @Keep
    SystemApi EMPTY = new SystemApiImpl(17);
}
