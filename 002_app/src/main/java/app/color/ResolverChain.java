package app.color;

import java.util.HashMap;

/** The recovery app's DNS cache: the last good result of each domain until it expires. */
public final class ResolverChain {
    private final HashMap<String, ColorMath> cache = new HashMap<>();

    public synchronized ColorMath lookup(String domain) {
        ColorMath rst = cache.get(domain);
        return rst == null || rst.isExpired() ? null : rst;
    }

    public synchronized void store(ColorMath rst) {
        cache.put(rst.domain, rst);
    }
}
