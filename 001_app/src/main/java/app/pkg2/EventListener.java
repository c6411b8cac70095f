package app.pkg2;

/** Told of each ServiceConnector state change (ServiceConnector.stateName gives the names). */
public interface EventListener {
    void onChanged(int state);
}
