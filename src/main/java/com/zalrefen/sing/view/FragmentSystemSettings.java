/*
 * Shows a system settings screen with three features: free and total external storage, a switch
 * that saves a "ScreenOn" flag in the "PREFERENCE" preferences file, and a button that empties the
 * app's cache directories. One click listener serves both the clear-cache and back controls.
 * Clearing is refused with a notification dialog unless HomeActivity.isNormalMode() returns true.
 * The storage line is refreshed in both onResume and onPause, and onResume also applies the theme
 * to the root layout.
 */
package com.zalrefen.sing.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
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

import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.dialog.Notification;

import java.io.File;

public class FragmentSystemSettings extends Fragment {

    private static final String TAG = "SA_SETTING";

    TextView memoryStat;
    /**
     * Root layout, used both as the transition scene for clicks and as the target of theming in
     * onResume.
     */
    private ConstraintLayout mSystemSettingLayout;

    public FragmentSystemSettings() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setting_system, container, false);
        mSystemSettingLayout = v.findViewById(R.id.system_setting_layout);
        ImageButton back = v.findViewById(R.id.go_back_system_settings);
        TextView clearCache = v.findViewById(R.id.clearCache);
        memoryStat  = v.findViewById(R.id.memoryStat);
        Switch screenOnOff = v.findViewById(R.id.screenOnOff);

        clearCache.setOnClickListener(settingBtnClick);
        back.setOnClickListener(settingBtnClick);
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // With no saved value the switch starts off.
        boolean switchCheck = sharedPreferences.getBoolean("ScreenOn", false);
        screenOnOff.setChecked(switchCheck);

        screenOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            SharedPreferences.Editor editor = getActivity()
                    .getSharedPreferences("PREFERENCE",
                            Context.MODE_PRIVATE).edit();
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("ScreenOn", true);
                    editor.apply();
                    // setChecked with the state the button already has does not fire the listener
                    // again, so this call does not loop.
                    buttonView.setChecked(true);
                } else {
                    editor.putBoolean("ScreenOn", false);
                    editor.apply();
                    buttonView.setChecked(false);
                }
            }
        });
        return v;
    }

    private View.OnClickListener settingBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Animates the layout changes a click causes, on API levels above KITKAT only.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(mSystemSettingLayout);
            }

            switch (view.getId()) {
                case R.id.clearCache:
                    if (HomeActivity.isNormalMode()) {
                        clearCache();
                        Toast.makeText(getActivity(), " Clearing cache ...", Toast.LENGTH_SHORT).show();
                    } else {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Notification.newInstance("Recording is going on. Please try later.")
                                .show(fragmentManager, "LantaZo Session");
                    }

                    break;
                case R.id.go_back_system_settings:
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Reuses the settings fragment if the manager still holds one tagged
                    // "FRG_SETTINGS", and creates a new one otherwise. Both branches replace the
                    // content and push a back stack entry under the same name.
                    Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("FRG_SETTINGS");
                    if (f == null) {
                        transaction.replace(R.id.fragmentContent, new FragmentSettings(), "FRG_SETTINGS");
                        transaction.addToBackStack("FRG_SETTINGS");
                        transaction.commit();
                    } else {
                        transaction.replace(R.id.fragmentContent, f, "FRG_SETTINGS");
                        transaction.addToBackStack("FRG_SETTINGS");
                        transaction.commit();
                    }
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        updateAvailableMemory();
        LantazoUtils.setTheme(mSystemSettingLayout, getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        updateAvailableMemory();
    }

    /**
     * Clears the internal cache directory, then the external one. Any exception is logged and
     * swallowed, so a failure in the first directory also skips the second.
     */
    public void clearCache() {
        try {
            File dir = getContext().getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
            dir = getContext().getExternalCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            Log.e(TAG, "Clear Cache " + e);
        }
    }

    /**
     * Deletes depth-first. Files fall straight through to delete(), and directories first empty
     * their children. The first child that fails stops the walk and returns false, leaving its
     * remaining siblings and the parent in place.
     */
    public boolean deleteDir(File dir) {
        if(dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    // External Shared Storage
    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    void updateAvailableMemory(){
        long totalBytes = getTotalExternalMemorySize();
        long freeBytes = getAvailableExternalMemorySize();
        // Both size helpers return 0 when external storage is not mounted, so either zero shows
        // the fallback text.
        if (totalBytes == 0 || freeBytes == 0) {
            memoryStat.setText("Not able to get memory information");
        } else {
            String freeMem = formatSize(freeBytes, false);
            String totalMem = formatSize(totalBytes, false);
            memoryStat.setText(freeMem + " is available of " + totalMem);
        }
    }

    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            // Multiplies the block size by the block count as longs, which gives the byte count.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /**
     * Values below the unit are returned as plain bytes, so 512 gives "512 B". Otherwise exp is
     * the integer power of the unit. For 1536 with si false, exp = 1 and the prefix is K, giving
     * "1.50 KB". With si true the unit is 1000 and the first prefix is lowercase k.
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
