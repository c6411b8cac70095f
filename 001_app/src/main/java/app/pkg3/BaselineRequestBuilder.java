package app.pkg3;

import android.os.SystemClock;

import app.netcore.RequestFactory;
import app.util.StringFormat;
import app.util4.Helpers;

import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.Token;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class BaselineRequestBuilder implements RequestFactory {
    public final ClientInfo clientInfo;
    public final Token token;
    public final String clientInfoJson;
    public final String params;
    public final MediaType mediaType;

    public BaselineRequestBuilder(ClientInfo clientInfo, Token token, String str, String str2, MediaType mediaType) {
        this.clientInfo = clientInfo;
        this.token = token;
        this.clientInfoJson = str;
        this.params = str2;
        this.mediaType = mediaType;
    }

    @Override // app.netcore.RequestFactory
    public final Request createRequest(Lookup.Node endpoint) {
        // The request id is uptime in milliseconds, so ids start over after a reboot.
        long reqId = SystemClock.uptimeMillis();
        ClientInfo clientInfo = this.clientInfo;
        String str2 = clientInfo.did;
        String authToken = this.token.authToken;
        String clientTypeRaw = clientInfo.type;
        String deviceType = clientInfo.dType;
        String version = clientInfo.getVersion();

        // Values are inserted without escaping. Quotes or backslashes in them would make the auth
        // JSON invalid.
        StringBuilder builder = StringFormat.startBuilder("{\"auth_id\":\"", str2, "\", \"auth_token\":\"", authToken,
                "\", \"client_type\":\"");
        Helpers.appendAll(builder, clientTypeRaw, "\", \"device_type\":\"", deviceType, "\", \"client_version\":\"");
        String formatted = StringFormat.finish(builder, version, "\"}");

        // The body is form-style: "data=" followed by JSON. clientInfoJson is embedded raw, so it
        // must already be valid JSON.
        StringBuilder builder1 = Helpers.startBuilder("data={\"id\":", reqId,
                ", \"method\":\"get_env_baseline_up\", \"client_info\":");
        // params is placed inside [ ], so it must be zero or more comma-separated JSON values.
        Helpers.appendAll(builder1, this.clientInfoJson, ", \"auth\":", formatted, ", \"params\":[");
        String data = StringFormat.finish(builder1, this.params, "]}");

        // The body content type is whatever mediaType was passed to the constructor.
        RequestBody requestBodyHolder = RequestBody.create(this.mediaType, data);
        Request.Builder creatorLookup = new Request.Builder();
        StringBuilder sb = new StringBuilder();
        // If baseUrl ends with '/', the resulting path gets a double slash.
        sb.append(endpoint.baseUrl);
        sb.append("/geo/api_digital_signage/json");
        creatorLookup.url(sb.toString());
        creatorLookup.method("POST", requestBodyHolder);
        return creatorLookup.build();
    }
}
