/*
 * Function0 that produces an environment token for one EnvInfo.Env, either directly or wrapped in
 * a Lazy.
 */
package app.data;

import com.dorsazo.data.EnvInfo;

import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class EnvValueSupplier implements Function0<Object> {
    public final int kind;
    public final EnvInfo.Env env;

    public EnvValueSupplier(EnvInfo.Env env, int kind) {
        this.kind = kind;
        this.env = env;
    }

    @Override
    public final Object invoke() {
        Object result;
        // Kind 0 returns a lazy env token; any other value computes the env token.
        switch(this.kind) {
            case 0:
                // The Lazy holds a kind 1 supplier for the same env, so the token is computed on
                // first access to its value and reused afterward.
                result = LazyKt.lazy(new EnvValueSupplier(this.env, 1));
                break;
            default:
                result = EnvInfo.Env.token(this.env.getNameEn(), this.env.getBaseUrls(), this.env.getNtpServers());
        }

        return result;
    }
}
