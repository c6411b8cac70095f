package app.pkg3;

/**
 * Receives status text plus a final success or failure.
 */
public interface InstallListener2 {
    void onFailure(InstallException installException);

    void onStatus(String str);

    void onSuccess();
}
