/*
 * Supplies the OkHttpClient that network code uses to make calls.
 */
package download;

import okhttp3.OkHttpClient;

public interface CallProvider {
    OkHttpClient call();
}
