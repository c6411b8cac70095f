package app.core;

/**
 * Value type: two instances are equal only when both pid and version match.
 */
public final class ClientInfo2 {
    public final int pid;
    public final int version;

    public ClientInfo2(int pid, int version) {
        this.pid = pid;
        this.version = version;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClientInfo2)) {
            return false;
        }
        ClientInfo2 clientInfo = (ClientInfo2)other;
        int otherPid = clientInfo.pid;
        if (this.pid != otherPid) {
            return false;
        }
        return this.version == clientInfo.version;
    }

    @Override
    public int hashCode() {
        // Example: pid 100 and version 3 give 100 * 31 + 3 = 3103.
        int result = this.pid;
        return result * 31 + this.version;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.append("ClientInfo(pid=").append(this.pid).append(", version=").append(this.version).append(")").toString();
    }
}
