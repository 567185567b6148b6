package app.lantazo.util;

import android.Manifest;

/**
 * Names and values shared across the app.
 */
public class AppConstants {
    /** The preferences file that other code also opens by name. */
    public static final String preferencesName = "PREFERENCE";
    /** The authority of the app's FileProvider (the manifest's), through which songs are shared. */
    public static final String fileProviderAuthority = "com.zalrefen.sing.fileprovider";
    public static final String facebookPageName = "lantazo";
    public static final String facebookUrl = "https://www.facebook.com/" + facebookPageName;
    /** Asked for before Android Q: the microphone and the shared storage. */
    public static final String[] audioPermissions = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** Asked for from Android Q, where the app writes its own media without a storage permission. */
    public static final String[] recordPermissions = {Manifest.permission.RECORD_AUDIO};
}
