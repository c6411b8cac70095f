package app.data;

import com.dorsazo.data.EnvInfo;

public final class EnvValueSupplier implements M1.a {
    public final int kind;
    public final EnvInfo.Env env;

    public EnvValueSupplier(EnvInfo.Env env, int kind) {
        this.kind = kind;
        this.env = env;
    }

    @Override
    public final Object invoke() {
        Object result;
        // Kind 0 returns the env token delegate; any other value returns the initial env token.
        switch(this.kind) {
            case 0:
                result = EnvInfo.Env.access$getEnvTokenDelegate$p(this.env);
                break;
            default:
                result = EnvInfo.Env.access$getInitEnvToken$p(this.env);
        }

        return result;
    }
}
