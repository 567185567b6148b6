/*
 * Drives a system settings screen that returns to the settings fragment, clears the app's cache
 * directories, keeps a screen-on switch in the PREFERENCE preferences file and shows free and
 * total space on external storage. One click listener serves both the back button and the
 * clear-cache label, and it animates the root layout before acting. The storage figures come from
 * StatFs on the external storage directory, are turned into text by formatSize and are refreshed
 * in both onResume and onPause.
 */
package app.favorites;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.NotifyDialog;
import app.lantazo.util.AppUtils;
import com.zalrefen.sing.R;
import com.zalrefen.sing.view.HomeActivity;

import java.io.File;

public class SystemSettingsFragment extends Fragment {

    /**
     * Set in onCreateView and used both as the scene root for the transition on each click and as
     * the target of the theme background in onResume.
     */
    private ConstraintLayout rootLayout;

    /**
     * event handler for clicking the system setting view
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(final View v) {

            TransitionManager.beginDelayedTransition(rootLayout);

            switch (v.getId()) {

                case R.id.go_back_system_settings:

                    final FragmentTransaction transaction
                            = getActivity().getSupportFragmentManager().beginTransaction();

                    final Fragment fragment = getActivity()
                            .getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS");

                    // The fragment found under the tag FRAGMENT_SETTINGS is reused when there is one;
                    // otherwise a new SettingsFragment is created. Both branches then make the
                    // same calls with that tag.
                    if (fragment == null) {

                        transaction.replace(R.id.fragmentContent, new SettingsFragment(), "FRAGMENT_SETTINGS");

                        transaction.addToBackStack("FRG_SETTINGS");
                        transaction.commit();

                    } else {
                        transaction.replace(R.id.fragmentContent, fragment, "FRAGMENT_SETTINGS");
                        transaction.addToBackStack("FRG_SETTINGS");
                        transaction.commit();
                    }
                    break;


                case R.id.clearCache:

                    // While HomeActivity reports that it is not in normal mode, the cache is left
                    // alone and a notice dialog is shown instead.
                    if (!HomeActivity.isNormalMode()) {

                        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        NotifyDialog.newInstance("Recording is going on. Please try later.").show(fragmentManager, "LantaZo Session");


                    } else {

                        clearCache();
                        // The toast appears only after clearCache has returned, since the deletion
                        // runs synchronously on this thread.
                        Toast.makeText(getActivity(), " Clearing cache ...", Toast.LENGTH_SHORT).show();

                    }
                    break;


            }
        }
    };

    //return memory unit of android, display
    public static String formatSize(long bytes, boolean si) {
        // Below one unit the count is printed as is, so 999 gives "999 B". Otherwise exp is the
        // whole power of the unit: 1536 with si false gives exp 1, prefix K and "1.50 KB", and
        // with si true "1.54 kB". The largest long yields exp 6, the last prefix E.
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Free space is available blocks times block size, both held as long so the product is
     * computed in 64 bits; 0 when storage is not mounted.
     */
    public static long getAvailableBytes() {
        boolean available = isExternalStorageMounted();
        if (available) {

            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        }
        return 0;

    }

    /**
     * Same calculation as getAvailableBytes, but over every block of the volume instead of the
     * free ones.
     */
    public static long getTotalBytes() {
        boolean available = isExternalStorageMounted();
        if (available) {

            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        }

        return 0;
    }

    TextView memoryStatusText;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View view = inf.inflate(R.layout.fragment_setting_system, container, false);

        rootLayout = view.findViewById(R.id.system_setting_layout);

        final ImageButton goBack = view.findViewById(R.id.go_back_system_settings);

        final TextView clearCache = view.findViewById(R.id.clearCache);

        memoryStatusText = view.findViewById(R.id.memoryStat);

        final Switch screenOnOff = view.findViewById(R.id.screenOnOff);

        clearCache.setOnClickListener(buttonClickListener);

        goBack.setOnClickListener(buttonClickListener);

        // Private settings file named PREFERENCE; ScreenOn reads as false when it has never been
        // stored.
        final SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);

        screenOnOff.setChecked(prefs.getBoolean("ScreenOn", false));

        screenOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            final SharedPreferences.Editor ed = getActivity()
                    .getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit();

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {

                    ed.putBoolean("ScreenOn", true);
                    ed.apply();

                    // Calling setChecked with the state the button already has does not fire this
                    // listener again, since CompoundButton notifies only on a change.
                    buttonView.setChecked(true);

                } else {

                    ed.putBoolean("ScreenOn", false);
                    ed.apply();
                    buttonView.setChecked(false);

                }

            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        updateMemoryStats();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateMemoryStats();

        AppUtils.applyThemeBackground(rootLayout, getContext());

    }

    /**
     * Deletes the internal and then the external cache directory, each including the directory
     * itself. Any exception is logged under SA_SETTING and ends the call, so a failure on the
     * internal cache skips the external one.
     */
    public void clearCache() {
        try {
            File dir = getContext().getCacheDir();

            if (dir != null && dir.isDirectory()) {
                deleteRecursively(dir);
            }

            dir = getContext().getExternalCacheDir();

            if (dir != null && dir.isDirectory()) {
                deleteRecursively(dir);
            }
        } catch (Exception e) {
            Log.e("SA_SETTING", "Clear Cache " + e);
        }

    }

    /**
     * Deletes children depth first and stops at the first child that fails, returning false
     * without deleting dir. A plain file skips the loop and is deleted directly.
     */
    public boolean deleteRecursively(File dir) {

        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteRecursively(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();

    }

    void updateMemoryStats() {

        long total = getTotalBytes();
        long available = getAvailableBytes();

        // A zero from either query, whether storage is unmounted or simply has no free space,
        // shows the fallback text.
        if (total == 0 || available == 0) {

            memoryStatusText.setText("Not able to get memory information");

        } else {
            memoryStatusText.setText(formatSize(available, false) + " is available of " + formatSize(total, false));
        }
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount also returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

}
