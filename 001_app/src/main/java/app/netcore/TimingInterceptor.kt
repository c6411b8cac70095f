package app.netcore

import android.os.SystemClock
import okhttp3.Interceptor
import okhttp3.Response

/** Measures the round trip of the last request it saw (for time sync: half of it is the delay). */
class TimingInterceptor : Interceptor {
    @Volatile
    var duration: Long = 0L
        private set

    override fun intercept(chain: Interceptor.Chain): Response {
        val start = SystemClock.elapsedRealtime()
        val response = chain.proceed(chain.request())
        duration = SystemClock.elapsedRealtime() - start
        return response
    }
}
