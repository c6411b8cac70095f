/*
 * Receives the results of two asynchronous NtpManager jobs, and kind chooses which: 0 handles a
 * timezone lookup and any other value handles a time sync. On the timezone path, a changed zone is
 * persisted, applied and reported once to a pending run context. On the sync path, the result is
 * recorded and applied, and the next maybeSync is scheduled on the main scope after cancelling the
 * timer held in syncTimer. A successful sync also updates ClockSkew, opens ready and notifies each
 * entry queued on the manager. If the certificate's validity start is later than the local clock,
 * that start becomes a provisional time and a new sync starts at once.
 */
package app.netcore2

import android.os.RemoteException
import app.binding.ParcelDecoder
import app.callback.ResultCallback
import app.downloader.tasks.TaskInvoker
import app.job.FunctionTask
import app.netcore.CertValidityException
import app.netcore.NetCoreException
import app.netcore.ipc.NetCoreCallback
import app.network2.NetworkHelper
import ashy.earl.common.util.SnapshotIterator as ListenerIterator
import app.runtime.AppGlobals
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.TimezoneInfo
import com.dorsazo.server.report.TaggedValue
import com.dorsazo.server.report.UptimeReporter
import app.time.ClockSkew

class NtpResultHandler
    (val manager: NtpManager, val kind: Int) : ResultCallback {

    // p1 is cast to TimezoneInfo or TimeSyncInfo and p2 to NetCoreException, depending on kind, so
    // a value of any other type throws ClassCastException.
    override fun onResult(p1: Any?, p2: Throwable?) {
        when (kind) {
            0 -> {
                val timezone = p1 as TimezoneInfo?
                val e: Throwable? = p2 as NetCoreException?
                val text = "didGotTimezone, timezone:" + timezone + ", e:" + e
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning("NtpManager", null, text, null)
                }
                // The job reference is cleared on failure as well as on success, so a failed
                // lookup leaves no stale job.
                manager.locationJob = null
                // On error the zone stays as it was and only the stack trace is printed; this path
                // schedules no retry.
                if (e != null) {
                    e.printStackTrace()
                } else if (manager.defaultZone != timezone) {
                    manager.defaultZone = timezone!!
                    val serializer = TimezoneInfo.serializer()
                    val store = manager.store
                    // The zone is stored under "ntp_time_zone_info" with the codec from
                    // TimezoneInfo's serializer, so it must be read back with the same serializer.
                    store.put("ntp_time_zone_info", store.codecOf(serializer), timezone)
                    manager.applyTimeZone()
                    val runContext = manager.runContext
                    // The run context is told once and then cleared, so only the first zone change
                    // after it is set reports the description.
                    if (runContext != null) {
                        runContext.info(manager.describe())
                        manager.runContext = null
                    }
                }
            }

            else -> {
                val timeSync = p1 as TimeSyncInfo?
                val e = p2 as NetCoreException?
                manager.syncJob = null
                val text = "didSyncTime: sync:" + timeSync + ", e:" + e
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning("NtpManager", null, text, null)
                }
                if (e != null) {
                    val cause = e.cause
                    val cause2 = cause?.cause
                    // Only an error with this type and code whose cause's cause is a
                    // CertValidityException can take the certificate fallback; any other error
                    // goes straight to the 30-second retry below.
                    if (e.type == 2 && e.code == 9 && cause2 is CertValidityException) {
                        val now = System.currentTimeMillis()
                        val currentStr = NetworkHelper.formatTime(now)
                        val certText = "NtpManager~ didSyncTime error: " +
                                "not before: " + NetworkHelper.formatTime(cause2.notBefore) +
                                ", not after: " + NetworkHelper.formatTime(cause2.notAfter) +
                                ", current:" + currentStr
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logVerbose("ntp", null, certText, null)
                        }
                        // The fallback applies only while no sync has succeeded yet; once
                        // lastSyncInfo is set, certificate errors are just retried.
                        if (manager.lastSyncInfo == null) {
                            val notBefore = cause2.notBefore
                            // The local clock is earlier than the certificate's validity start
                            if (now < notBefore) {
                                // The certificate start plus one minute becomes a provisional
                                // clock, e.g. a notBefore of 1,000,000 gives 1,060,000; a sync
                                // starts at once, and the return leaves syncTimer untouched.
                                manager.lastSyncInfo =
                                    TimeSyncInfo(notBefore + 60000, 233L, "https-cert-not-before")
                                manager.applyNtpTime()
                                manager.startNtpSync()
                                return
                            }
                        }
                    }

                    val errorText = "NtpManager~ didSyncTime error: " + e
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logVerbose("ntp", e, errorText, null)
                    }
                    // The pending timer is cancelled before a new one is posted, so this path
                    // leaves at most one maybeSync scheduled.
                    val syncTimer = manager.syncTimer
                    if (syncTimer != null) {
                        syncTimer.cancel()
                    }
                    val loop = AppGlobals.getMainScope()
                    val task = FunctionTask(
                        TaskInvoker(
                            0,
                            manager,
                            NtpManager::class.java,
                            "maybeSync",
                            "maybeSync()V",
                            0,
                            22
                        )
                    )
                    // Retry a failed sync after 30 seconds
                    loop.postDelayed(task, 30000L)
                    // The timer is kept so that the next result, success or failure, can cancel
                    // it.
                    manager.syncTimer = task
                    return
                }

                // A result without an error must carry a non-null TimeSyncInfo; a null value
                // throws here.
                manager.lastSyncInfo = timeSync!!
                manager.applyNtpTime()
                // Signed requests date themselves by the synced clock (0 once the device clock is set).
                ClockSkew.offset = timeSync.now() - System.currentTimeMillis()
                // ready is opened only after the time has been applied and ClockSkew.offset has
                // been updated.
                manager.ready.open()
                val syncTimer = manager.syncTimer
                if (syncTimer != null) {
                    syncTimer.cancel()
                }
                val loop = AppGlobals.getMainScope()
                val task = FunctionTask(
                    TaskInvoker(
                        0,
                        manager,
                        NtpManager::class.java,
                        "maybeSync",
                        "maybeSync()V",
                        0,
                        23
                    )
                )
                // Sync again after two hours
                loop.postDelayed(task, 7200000L)
                manager.syncTimer = task
                // Each queued entry is dispatched by its tag: tag 0 holds an UptimeReporter, and
                // any other tag holds a NetCoreService whose callbacks are each sent code 32.
                val listeners = ListenerIterator(manager.queue)
                while (listeners.hasNext()) {
                    val tv = listeners.next() as TaggedValue
                    when (tv.tag) {
                        0 -> (tv.value as UptimeReporter).recordUptime()
                        else -> {
                            val cb = (tv.value as NetCoreService).callbacks
                            // beginBroadcast is paired with finishBroadcast after the loop; a
                            // RemoteException from one callback is swallowed, so the remaining
                            // callbacks still get the code.
                            val callbackCount = cb.beginBroadcast()
                            for (i in 0 until callbackCount) {
                                try {
                                    val broadcastItem = cb.getBroadcastItem(i)!!
                                    (broadcastItem as NetCoreCallback).reportCode(32)
                                } catch (e2: RemoteException) {
                                }
                            }
                            cb.finishBroadcast()
                        }
                    }
                }
            }
        }
    }
}
