package app.lantazo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.zalrefen.sing.LantaZoSettings;
import com.zalrefen.sing.R;
import com.zalrefen.sing.SplashActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * App-wide state and helpers: the session state, the colour theme, the track the editor works on,
 * preferences, folders, durations and the keyboard.
 */
public class AppUtils {
    private static AppUtils instance;
    /** The session state: 0 idle, 1 recording, 2 paused, 3 editor, 4 result. */
    private static int sessionState;
    /** The colour theme: 0 Horizon, 1 Vanilla Sky, 2 Velvet Orchid, 3 Yellow Leaf, 4 Flying Unicorn. */
    public static int themeIndex;
    /** The theme index the appearance screen shows. */
    public static int lastIndex;
    /** The track the editor works on: 0 mixed, 1 vocal, 2 backing track. */
    public static int storageMode;
    /** MP3 bit rate in bits per second. */
    public static int defaultBitrate = 128000;
    /** Filter names by filter id. */
    public static final Map<Integer, String> effectNames = new HashMap<>();

    static {
        String[] names = {"Studio", null, "Equalizer", "Echo", "Reverb", "Pitch", "Volume", "Chorus",
                "Speed", "Compressor", "Limiter", "Clipper"};
        for (int id = 0; id < names.length; id++) {
            if (names[id] != null) effectNames.put(id, names[id]);
        }
    }

    private static final int[] THEMES = {R.style.AppTheme_Horizon, R.style.AppTheme_VanillaSky,
            R.style.AppTheme_VelvetOrchid, R.style.AppTheme_YellowLeaf, R.style.AppTheme_FlyingUnicorn};
    private static final int[] BACKGROUNDS = {R.color.theme_horizon, R.color.theme_vanilla_sky,
            R.color.theme_velvet_orchid, R.color.theme_yellow_leaf, R.color.theme_flying_unicorn};

    public static AppUtils getInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    public boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static int getSessionState() {
        return sessionState;
    }

    public static void setSessionState(int state) {
        sessionState = state;
    }

    private static int themeSlot(int index) {
        return index >= 0 && index < THEMES.length ? index : 0;
    }

    /** Sets the activity's theme from themeIndex; call before setContentView. */
    public static void applyCurrentTheme(Activity activity) {
        activity.setTheme(THEMES[themeSlot(themeIndex)]);
    }

    /** Paints a screen's root in the stored theme's background colour. */
    public static void applyThemeBackground(View view, Context context) {
        if (view == null || context == null) return;
        int theme = preferences(context).getInt("Theme", 0);
        view.setBackgroundColor(ContextCompat.getColor(context, BACKGROUNDS[themeSlot(theme)]));
    }

    /** Hides the keyboard when the user touches anything but a text field under the view. */
    @SuppressLint("ClickableViewAccessibility")
    public static void attachHideKeyboard(View view, Activity activity) {
        if (view == null) return;
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideKeyboard(activity);
                return false;
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachHideKeyboard(group.getChildAt(i), activity);
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Empties the app's cache folder. */
    public static void clearCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Deletes the WAV files in the cache that neither the session's tracks nor the stored
     * original and edited tracks point to.
     */
    public static void deleteUnusedFiles(Context context) {
        Set<String> used = new HashSet<>();
        for (File file : new File[]{LantaZoSettings.mVocalInput, LantaZoSettings.mVocalOutput,
                LantaZoSettings.mKaraokeInput, LantaZoSettings.mKaraokeOutput, LantaZoSettings.mMixedTrackInput,
                LantaZoSettings.mMixedTrackOutput, LantaZoSettings.mLantaZoFile, LantaZoSettings.mPreviewFile}) {
            if (file != null) used.add(file.getAbsolutePath());
        }
        for (Object value : preferences(context).getAll().values()) {
            if (value instanceof String) used.add((String) value);
        }
        File[] files = context.getCacheDir().listFiles((dir, name) -> name.endsWith(".wav"));
        if (files == null) return;
        for (File file : files) {
            if (!used.contains(file.getAbsolutePath())) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    public static File getAppDir(Context context) {
        return SplashActivity.getLantaZoFolder(context);
    }

    public static File getAlbumArtDir(Context context) {
        File dir = new File(context.getFilesDir(), "albumart");
        dir.mkdirs();
        return dir;
    }

    /**
     * The length of an audio file in milliseconds: from the header for a WAV file, else from the
     * media metadata; 0 when it can't be read.
     */
    public static long getAudioDurationMs(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.getName().toLowerCase().endsWith(".wav")) {
            try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
                wav.seek(28);
                long byteRate = Integer.reverseBytes(wav.readInt()) & 0xffffffffL;
                return byteRate == 0 ? 0 : (wav.length() - 44) * 1000 / byteRate;
            } catch (IOException e) {
                return 0;
            }
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static String getDeviceInfo() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n";
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
    }

    public static void savePreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /** Whether the editor's session is to be offered again at the next start. */
    public static void setRecoverEditor(Context context, boolean recover) {
        preferences(context).edit().putBoolean("RecoverEditor", recover).apply();
    }

    /** The name, or the name with the first free number, that no file in the folder has. */
    public static String uniqueFileName(File dir, String name) {
        Set<String> taken = new HashSet<>();
        String[] files = dir.list();
        if (files != null) {
            for (String file : files) {
                int dot = file.lastIndexOf('.');
                taken.add(dot > 0 ? file.substring(0, dot) : file);
            }
        }
        String candidate = name;
        for (int i = 1; taken.contains(candidate); i++) {
            candidate = name + "_" + i;
        }
        return candidate;
    }
}
