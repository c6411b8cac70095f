package net;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Builds a NetworkTemplate for one match rule. Keys are wifi network keys for the wifi rule and
 * subscriber ids for every other rule.
 */
public final class NetworkTemplateBuilder {
    public final int matchRule;
    public final TreeSet<String> subscriberIds = new TreeSet<>();
    public final TreeSet<String> wifiNetworkKeys = new TreeSet<>();

    public NetworkTemplateBuilder(int matchRule) {
        if (!NetworkTemplate.isKnownMatchRule(matchRule)) {
            throw new IllegalArgumentException("Invalid match rule: " + NetworkTemplate.getMatchRuleName(matchRule));
        }
        this.matchRule = matchRule;
    }

    public NetworkTemplateBuilder addKeys(Collection<String> keys) {
        if (matchRule == NetworkTemplate.MATCH_WIFI) {
            wifiNetworkKeys.addAll(keys);
        } else {
            subscriberIds.addAll(keys);
        }
        return this;
    }

    public NetworkTemplate build() {
        return new NetworkTemplate(matchRule, subscriberIds.toArray(new String[0]),
                wifiNetworkKeys.toArray(new String[0]), -1, -1, -1, -1, -1);
    }
}
