package tw.com.beltetia.paymentsdk.baseLib;

/** Receives the version that CheckVersionAsync got from the version API. */
public interface VersionCallback {
    void DoSyncResult(int version);
}
