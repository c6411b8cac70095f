/*
 * Wraps picture-quality reads and writes (backlight, brightness, contrast, hue, saturation,
 * sharpness, red, green and blue white-balance gain, plus a key read) so callers get one API over
 * either SystemControlManager or a JalbeViaManager service. Each public method branches on mode: 0
 * calls SystemControlManager directly, and any other value casts target to JalbeViaManager and,
 * for most calls, invokes a ControlStub method inside synchronized(target.lock). The gain methods
 * first resolve the current source, signal, format and color temperature through
 * getWhiteBalanceParams or getSourceInfo, then pass those four keys with the call. On the
 * JalbeViaManager path a RemoteException is logged and becomes -1, or "" for readUnifyKey2.
 */
package app.console

import android.os.RemoteException
import android.util.Log
import com.droidlogic.app.SystemControlManager
import com.droidlogic.app.SystemControlManager.TvinSigFmt
import com.droidlogic.app.SystemControlManager.SourceInput
import com.droidlogic.app.SystemControlManager.TvinTransFmt
import com.droidlogic.app.SystemControlManager.ColorTemp
import hal.ControlStub
import app.profile.install.MultiDispatcher
import signal.SignalFormats
import sourcedata.SourceInfoData
import jalbevia.ColorTemperature
import jalbevia.FormatEntry
import jalbevia.SourceEntry
import jalbevia.JalbeViaHolder
import jalbevia.JalbeViaManager
import jalbevia.JalbeViaManagerHolder
import task.ColorTempTable

/**
 * 画面のコントロール上の差異を吸収するラッパー
 * @param mode 0:SystemControlManager 1:JalbeViaManager
 */
class PictureControl(private val mode: Int) {
    /**
     * Only mode 1 selects JalbeViaManager here. Every method below takes the JalbeViaManager
     * path for any mode other than 0, so mode must be 0 or 1 for the casts in those methods to
     * hold.
     */
    private val target =
        if (mode == 1) JalbeViaManagerHolder.manager else SystemControlManager.getInstance()

    /**
     * Used only by the mode-0 gain methods, since the cast fails for a JalbeViaManager target. The
     * source, format and color temperature values are used directly as indexes into the
     * SettingChoices tables, so a value outside a table's range throws here instead of falling
     * back the way the signal lookup does.
     */
    private fun getWhiteBalanceParams(): WhiteBalanceParams {
        val target = target as SystemControlManager
        val sourceInfo = target.GetCurrentSourceInfo()
        // Index 0 of the source info is the source, 1 the signal and 2 the format. A signal with
        // no matching TvinSigFmt entry falls back to TVIN_SIG_FMT_MAX instead of failing.
        return WhiteBalanceParams(
            SettingChoices.modeOptions[sourceInfo[0]],
            TvinSigFmt.values().find { v -> v.a == sourceInfo[1] } ?: TvinSigFmt.TVIN_SIG_FMT_MAX,
            SettingChoices.sizeOptions[sourceInfo[2]],
            SettingChoices.formatOptions[target.GetColorTemperature()]
        )
    }

    /**
     * Counterpart of getWhiteBalanceParams for the JalbeViaManager path. It takes the lock only
     * for the service call and unpacking, and it lets RemoteException escape so each gain method
     * can turn it into -1 before doing any gain call.
     */
    private fun getSourceInfo(): SourceInfo {
        val target = target as JalbeViaManager
        // Stays all zeros until the reply is unpacked. A failed read is logged and rethrown
        // rather than mapped as source 0, signal 0 and format 0.
        val result = intArrayOf(0, 0, 0)

        synchronized(target.lock) {
            // A new reply container is made on each call; the service fills it through the
            // JalbeViaHolder wrapper and unpack reads it back.
            val container = MultiDispatcher(0.toByte(), 9)
            try {
                (target.service as ControlStub).getCurrentSourceInfo(JalbeViaHolder(container))
                // If the reply is not a SourceInfoData, the cast throws ClassCastException, which
                // the RemoteException handler below does not catch.
                val sourceInfoData = container.unpack() as SourceInfoData
                result[0] = sourceInfoData.source
                result[1] = sourceInfoData.signal
                result[2] = sourceInfoData.format
            } catch (e: RemoteException) {
                Log.e("JalbeViaManager", "GetCurrentSourceInfo:$e")
                throw e
            }
        }

        // Table lookups run after the lock is released, and an index outside choicesA, choicesB or
        // choicesC throws.
        val source = ChoiceOptions.choicesA[result[0]]
        val v = result[1]
        // 一致する信号フォーマットが無ければ 252 を使う
        var value = ColorTempTable.values(252).find { t -> SignalFormats.codeOf(t) == v }
        if (value == null) value = 252
        val format = ChoiceOptions.choicesB[result[2]]
        // Color temperature is read from the manager property, not from the reply, and is used as
        // an index into choicesC.
        val colorTemp = ChoiceOptions.choicesC[target.colorTemperature]
        return SourceInfo(source, value, format, colorTemp)
    }

    /**
     * The JalbeViaManager branch reads the backlight property directly, with no lock or
     * RemoteException handling in this method, unlike the other getters.
     */
    fun getBacklight(): Int{
        return if (mode == 0) {
            (target as SystemControlManager).GetBacklight()
        } else {
            (target as JalbeViaManager).backlight
        }
    }
    /**
     * Mode 0 gets its four lookup keys from getWhiteBalanceParams; any other mode gets them from
     * getSourceInfo and converts each to the id or code the service expects.
     */
    fun getBlueGain(): Int {
        return if (mode == 0) {
            // The four casts must match the types getWhiteBalanceParams stored in each field, or a
            // ClassCastException is thrown.
            val whiteBalanceParams = getWhiteBalanceParams()
            (target as SystemControlManager).FactoryWhiteBalanceGetBlueGain(
                whiteBalanceParams.raw as SourceInput,
                whiteBalanceParams.blocks as TvinSigFmt,
                whiteBalanceParams.globalRateRules as TvinTransFmt,
                whiteBalanceParams.currentBlock as ColorTemp
            )
        } else {
            // getSourceInfo takes and releases the lock itself, so the lock is not held from the
            // source read through the gain call; a failed source read returns -1 without calling
            // the service.
            val info = try { getSourceInfo() } catch (e: RemoteException) { return -1 }
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                // The return inside synchronized leaves the method directly, releasing the lock;
                // -1 is the same failure value used for a failed source read.
                return try {
                    (target.service as ControlStub).factoryWhiteBalanceGetBlueGain(
                        (info.source as SourceEntry).id,
                        SignalFormats.codeOf(info.value),
                        (info.format as FormatEntry).id,
                        (info.colorTemp as ColorTemperature).id
                    )
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "FactoryWhiteBalanceGetBlueGain:$e")
                    -1
                }
            }
        }
    }
    /**
     * Plain getter: mode 0 asks SystemControlManager, and otherwise the service is called under
     * the manager lock with -1 returned on RemoteException. getContrast, getHue, getSaturation and
     * getSharpness follow the same shape.
     */
    fun getBrightness(): Int {
        return if (mode == 0) {
            (target as SystemControlManager).GetBrightness()
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).getBrightness()
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "GetBrightness:$e")
                    -1
                }
            }
        }
    }
    fun getContrast(): Int {
        return if (mode == 0) {
            (target as SystemControlManager).GetContrast()
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).getContrast()
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "GetContrast:$e")
                    -1
                }
            }
        }
    }
    /**
     * Same key resolution and error handling as getBlueGain, but reads the green gain.
     */
    fun getGreenGain(): Int {
        return if (mode == 0) {
            val whiteBalanceParams = getWhiteBalanceParams()
            (target as SystemControlManager).FactoryWhiteBalanceGetGreenGain(
                whiteBalanceParams.raw as SourceInput,
                whiteBalanceParams.blocks as TvinSigFmt,
                whiteBalanceParams.globalRateRules as TvinTransFmt,
                whiteBalanceParams.currentBlock as ColorTemp
            )
        } else {
            val info = try { getSourceInfo() } catch (e: RemoteException) { return -1 }
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).factoryWhiteBalanceGetGreenGain(
                        (info.source as SourceEntry).id,
                        SignalFormats.codeOf(info.value),
                        (info.format as FormatEntry).id,
                        (info.colorTemp as ColorTemperature).id
                    )
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "FactoryWhiteBalanceGetGreenGain:$e")
                    -1
                }
            }
        }
    }
    /**
     * Same lock-and-fallback shape as getBrightness, reading hue.
     */
    fun getHue(): Int {
        return if (mode == 0) {
            (target as SystemControlManager).GetHue()
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).getHue()
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "GetHue:$e")
                    -1
                }
            }
        }
    }
    /**
     * Same key resolution and error handling as getBlueGain, but reads the red gain.
     */
    fun getRedGain(): Int {
        return if (mode == 0) {
            val whiteBalanceParams = getWhiteBalanceParams()
            (target as SystemControlManager).FactoryWhiteBalanceGetRedGain(
                whiteBalanceParams.raw as  SourceInput,
                whiteBalanceParams.blocks as TvinSigFmt,
                whiteBalanceParams.globalRateRules as TvinTransFmt,
                whiteBalanceParams.currentBlock as ColorTemp
            )
        } else {
            val info = try { getSourceInfo() } catch (e: RemoteException) { return -1 }
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).factoryWhiteBalanceGetRedGain(
                        (info.source as SourceEntry).id,
                        SignalFormats.codeOf(info.value),
                        (info.format as FormatEntry).id,
                        (info.colorTemp as ColorTemperature).id
                    )
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "FactoryWhiteBalanceGetRedGain:$e")
                    -1
                }
            }
        }
    }
    /**
     * Same lock-and-fallback shape as getBrightness, reading saturation.
     */
    fun getSaturation(): Int {
        return if (mode == 0) {
            (target as SystemControlManager).GetSaturation()
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).getSaturation()
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "GetSaturation:$e")
                    -1
                }
            }
        }
    }
    /**
     * Same lock-and-fallback shape as getBrightness, reading sharpness.
     */
    fun getSharpness(): Int {
        return if (mode == 0) {
            (target as SystemControlManager).GetSharpness()
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).getSharpness()
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "GetSharpness:$e")
                    -1
                }
            }
        }
    }

    /**
     * In mode 0 the key is read straight from SystemControlManager. Otherwise the service fills a
     * new reply container under the lock, and its content is returned as a String. Unlike the
     * other methods, this one catches every Exception and returns "" for any failure.
     */
    fun readUnifyKey2(key: String): String {
        return if (mode == 0) {
            (target as SystemControlManager).readUnifyKey(key);
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                val container = MultiDispatcher(0.toByte(), 9)
                try {
                    (target.service as ControlStub).readUnifyKey(key, JalbeViaHolder(container))
                    val result = container.unpack()
                    // A reply that is not a String makes this cast throw; the broad catch below
                    // turns that into "" too.
                    return result as String
                } catch (e: java.lang.Exception) {
                    Log.e("JalbeViaManager", "readUnifyKey:$e")
                    return ""
                }
            }
        }
    }


    /**
     * Mode 0 passes a fixed extra argument of 1 alongside the value, as the other mode-0 setters
     * do. The other branch delegates to the manager's own setBacklight without taking the lock
     * here.
     */
    fun setBacklight(v: Int): Int {
        return if (mode == 0) {
            (target as SystemControlManager).SetBacklight(v, 1)
        } else {
            (target as JalbeViaManager).setBacklight(v)
        }
    }
    /**
     * Resolves the same four keys as getBlueGain on each call, then appends v as the last
     * argument. The result comes from the manager or service, or is -1 when the source read or the
     * service call throws RemoteException.
     */
    fun setBlueGain(v: Int): Int {
        return if (mode == 0) {
            val whiteBalanceParams = getWhiteBalanceParams()
            (target as SystemControlManager).FactoryWhiteBalanceSetBlueGain(
                whiteBalanceParams.raw as SourceInput,
                whiteBalanceParams.blocks as TvinSigFmt,
                whiteBalanceParams.globalRateRules as TvinTransFmt,
                whiteBalanceParams.currentBlock as ColorTemp, v
            )
        } else {
            val info = try { getSourceInfo() } catch (e: RemoteException) { return -1 }
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).factoryWhiteBalanceSetBlueGain(
                        (info.source as SourceEntry).id,
                        SignalFormats.codeOf(info.value),
                        (info.format as FormatEntry).id,
                        (info.colorTemp as ColorTemperature).id,
                        v
                    )
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "FactoryWhiteBalanceSetBlueGain:$e")
                    -1
                }
            }
        }
    }
    /**
     * Mode 0 sends v with an extra 1; the service call takes only v, under the lock, with -1 on
     * RemoteException.
     */
    fun setBrightness(v: Int): Int {
        return if (mode == 0) {
            (target as SystemControlManager).SetBrightness(v, 1)
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).setBrightness(v)
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "SetBrightness:$e")
                    -1
                }
            }
        }
    }
    /**
     * Same shape as setBrightness, writing contrast.
     */
    fun setContrast(v: Int): Int {
        return if (mode == 0) {
            (target as SystemControlManager).SetContrast(v, 1)
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).setContrast(v)
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "SetContrast:$e")
                    -1
                }
            }
        }
    }
    /**
     * Same key resolution and failure values as setBlueGain, writing the green gain.
     */
    fun setGreenGain(v: Int): Int {
        return if (mode == 0) {
            val whiteBalanceParams = getWhiteBalanceParams()
            (target as SystemControlManager).FactoryWhiteBalanceSetGreenGain(
                whiteBalanceParams.raw as SourceInput,
                whiteBalanceParams.blocks as TvinSigFmt,
                whiteBalanceParams.globalRateRules as TvinTransFmt,
                whiteBalanceParams.currentBlock as ColorTemp, v
            )
        } else {
            val info = try { getSourceInfo() } catch (e: RemoteException) { return -1 }
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).factoryWhiteBalanceSetGreenGain(
                        (info.source as SourceEntry).id,
                        SignalFormats.codeOf(info.value),
                        (info.format as FormatEntry).id,
                        (info.colorTemp as ColorTemperature).id,
                        v
                    )
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "FactoryWhiteBalanceSetGreenGain:$e")
                    -1
                }
            }
        }
    }
    /**
     * Same shape as setBrightness, writing hue.
     */
    fun setHue(v: Int): Int {
        return if (mode == 0) {
            (target as SystemControlManager).SetHue(v, 1)
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).setHue(v)
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "SetHue:$e")
                    -1
                }
            }
        }
    }
    /**
     * Same key resolution and failure values as setBlueGain, writing the red gain.
     */
    fun setRedGain(v: Int): Int {
        return if (mode == 0) {
            val whiteBalanceParams = getWhiteBalanceParams()
            (target as SystemControlManager).FactoryWhiteBalanceSetRedGain(
                whiteBalanceParams.raw as SourceInput,
                whiteBalanceParams.blocks as TvinSigFmt,
                whiteBalanceParams.globalRateRules as TvinTransFmt,
                whiteBalanceParams.currentBlock as ColorTemp, v
            )
        } else {
            val info = try { getSourceInfo() } catch (e: RemoteException) { return -1 }
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).factoryWhiteBalanceSetRedGain(
                        (info.source as SourceEntry).id,
                        SignalFormats.codeOf(info.value),
                        (info.format as FormatEntry).id,
                        (info.colorTemp as ColorTemperature).id,
                        v
                    )
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "FactoryWhiteBalanceSetRedGain:$e")
                    -1
                }
            }
        }
    }
    /**
     * Same shape as setBrightness, writing saturation.
     */
    fun setSaturation(v: Int): Int {
        return if (mode == 0) {
            (target as SystemControlManager).SetSaturation(v, 1)
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).setSaturation(v)
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "SetSaturation:$e")
                    -1
                }
            }
        }
    }
    /**
     * Mode 0 passes two fixed extra arguments of 1 instead of one; the service call still takes
     * only v.
     */
    fun setSharpness(v: Int): Int {
        return if (mode == 0) {
            (target as SystemControlManager).SetSharpness(v, 1, 1)
        } else {
            val target = target as JalbeViaManager
            synchronized(target.lock) {
                return try {
                    (target.service as ControlStub).setSharpness(v)
                } catch (e: RemoteException) {
                    Log.e("JalbeViaManager", "SetSharpness:$e")
                    -1
                }
            }
        }
    }


}
