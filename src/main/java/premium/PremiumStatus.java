package premium;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import ui.viewmodel.LantaZoViewModel;

/**
 * The user's membership as the purchase screen sees it: FREE until a Play purchase has been
 * unlocked (LantaZoViewModel.unlockFeature("premiumuser")), PREMIUM afterwards. It reads the
 * membership through LantaZoViewModel.isPremiumUser; nothing here can set it.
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

    /** Reads the stored membership each time, so a purchase made since the last call is seen at once. */
    public int getStatus(FragmentActivity activity) {
        return new ViewModelProvider(activity).get(LantaZoViewModel.class).isPremiumUser() ? PREMIUM : FREE;
    }
}
