package app.net2;

import android.text.TextUtils;

import app.job.SignedRequestHandler;
import app.logging.AliyunDomains;
import app.netutil.HostUtils;
import app.netutil.UrlEncoder;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class UrlRequest extends RequestBase {
    public URI uri;
    public LinkedHashMap queryParams;
    public String path;
    public String label;
    public String subdomain;
    public boolean enabled;
    public boolean useSsl;
    public boolean subdomainEnabled;
    public int timeoutMillis;

    public SignedRequestHandler callback;

    public final String buildUrl() {
        // A request without an endpoint fails here, before any URL text is built.
        if (uri == null) throw new IllegalArgumentException("Endpoint haven't been set!");

        String scheme = uri.getScheme();
        String host = uri.getHost();
        uri.getPath();
        String port = null;

        int portValue = uri.getPort();
        // getPort() returns -1 when the URI has no port, and then no ":port" is added.
        if (portValue != -1) port = String.valueOf(portValue);

        if (TextUtils.isEmpty(host)) {
            throw new IllegalArgumentException("Endpoint host is invalid: " + uri.toString());
        }
        String url = scheme + "://" + host;

        if (!TextUtils.isEmpty(port)) url += ":" + port;

        // Put the realm into the URL:
        //  - http://realm.host/path (known domain suffixes, or subdomainEnabled)
        //  - http://host/realm/path (IP hosts)
        boolean stuffRealmToPath = false;
        // A suffix match ends this block early, so the IP rule below never puts the realm into the
        // path.
        realm:
        if (!TextUtils.isEmpty(subdomain) ) {
            if (!TextUtils.isEmpty(host)) {
                // The first matching suffix wins: the subdomain is prefixed to the host and also
                // sent as the Host header.
                for (String subHostSuffix: AliyunDomains.DOMAINS) {
                    if (host.toLowerCase().endsWith(subHostSuffix)) {
                        String realHost = subdomain + "." + host;
                        addHeader("Host", realHost);
                        if (!TextUtils.isEmpty(null)) {
                            url = scheme + "://" + null;
                        } else {
                            url = scheme + "://" + realHost;
                        }
                        break realm;
                    }
                }
            }
            // The subdomain is prefixed to the host, but no Host header is added.
            if (subdomainEnabled) {
                url = scheme + "://" + subdomain + "." + host;
                stuffRealmToPath = false;
            } else if (!HostUtils.isIpHost(host)) {
                stuffRealmToPath = false;
            } else if (TextUtils.isEmpty(null)) {
                stuffRealmToPath = true;
            } else {
                addHeader("Host", null);
                stuffRealmToPath = false;
            }
        }
        if (stuffRealmToPath) url += "/" + subdomain;

        if (!TextUtils.isEmpty(path)) url += "/" + UrlEncoder.encode(path);

        String query = null;
        // Entries come out in insertion order, and both keys and values must be Strings. A null or
        // empty value writes only the key, so {a=1, b=""} gives "a=1&b".
        if (queryParams != null && !queryParams.isEmpty()) {
            StringBuilder querySb = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> i : (Set<Map.Entry<String, String>>) queryParams.entrySet()) {
                String key = i.getKey();
                String value = i.getValue();
                if (!first) querySb.append("&");
                querySb.append(UrlEncoder.encode(key));
                if (!TextUtils.isEmpty(value)) {
                    querySb.append("=").append(UrlEncoder.encode(value));
                }
                first = false;
            }
            query = querySb.toString();
        }

        for (String key : (Set<String>) headers.keySet()) {
            String value = (String) headers.get(key);
        }

        // The query always goes last, after any realm and path.
        if (!TextUtils.isEmpty(query)) {
            url += "?" + query;
        }

        return url;
    }
}
