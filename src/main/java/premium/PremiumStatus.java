package premium;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.lantazo.util.AppConstants;

/**
 * The user's membership as the purchase screen sees it: FREE until a Play purchase has been
 * unlocked, PREMIUM afterwards. It only reads what LantaZoViewModel.unlockFeature("premiumuser")
 * wrote to the "PREFERENCE" file after a billing callback (key and value Base64-encoded, the value
 * "yes"); nothing here can set it.
 */
public class PremiumStatus {

    /** No membership has been unlocked: purchases and restores may start. */
    public static final int FREE = 0;
    /** A purchase has unlocked the membership. */
    public static final int PREMIUM = 1;

    private static PremiumStatus instance;

    private PremiumStatus() {
    }

    public static synchronized PremiumStatus getInstance() {
        if (instance == null) {
            instance = new PremiumStatus();
        }
        return instance;
    }

    /**
     * Reads the stored membership each time, so a purchase or restore made since the last call is
     * seen at once. Without an application context (no process state to read) the status is FREE.
     */
    public int getStatus() {
        Context context = currentApplication();
        if (context == null) {
            return FREE;
        }
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
        String value = prefs.getString(encode("premiumuser"), null);
        if (value != null && "yes".equals(decode(value))) {
            return PREMIUM;
        }
        return FREE;
    }

    private static String encode(String input) {
        return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
    }

    private static String decode(String encoded) {
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** The process's Application, from the framework's ActivityThread. */
    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) application;
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
