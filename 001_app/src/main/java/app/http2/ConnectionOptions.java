package app.http2;

public final class ConnectionOptions {
    public boolean secure;
    public boolean keepAlive;
    public int lastStatus;

    public ConnectionOptions() {
        // lastStatus starts at -1; both flags start false.
        this.lastStatus = -1;
    }

}
