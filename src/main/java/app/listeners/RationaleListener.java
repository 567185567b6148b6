package app.listeners;

/**
 * Told when the user accepts the permission rationale shown after onboarding.
 * SplashActivity implements it; PermissionRationaleDialog calls it.
 */
public interface RationaleListener {
    void onRationaleAccepted();
}
