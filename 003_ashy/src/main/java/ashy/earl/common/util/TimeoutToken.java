/*
 * TaskCounter subtype with no members of its own; ServiceBroker keeps one as its timeout token.
 */
package ashy.earl.common.util;

import app.looper.TaskCounter;

public final class TimeoutToken extends TaskCounter {
    public TimeoutToken() {
    }
}
