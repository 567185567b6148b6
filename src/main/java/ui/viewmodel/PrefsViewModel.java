/*
 * Creates six empty LiveData holders for observers to share: three for File values, one for a
 * Boolean and two for Integer values. It also opens the app's private SharedPreferences file.
 */
package ui.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.lantazo.util.AppConstants;

import java.io.File;

public class PrefsViewModel extends AndroidViewModel {
    /**
     * No initial values are set, so getValue() returns null until a value is set or posted.
     */
    public MutableLiveData<File> vocalFileLive;
    public MutableLiveData<File> karaokeFileLive;
    public MutableLiveData<File> mixedFileLive;
    public MutableLiveData<Boolean> stopPlayersLive;
    public MutableLiveData<Integer> selectedTrackLive;
    public MutableLiveData<Integer> editorButtonsLive;

    public PrefsViewModel(Application application) {
        super(application);

        vocalFileLive = new MutableLiveData<>();
        karaokeFileLive = new MutableLiveData<>();
        mixedFileLive = new MutableLiveData<>();
        stopPlayersLive = new MutableLiveData<>();
        selectedTrackLive = new MutableLiveData<>();
        editorButtonsLive = new MutableLiveData<>();
    }

    public SharedPreferences getPreferences() {
        // Uses AppConstants.preferencesName, the same file LantaZoViewModel reads and writes, so
        // its stored values are visible here; MODE_PRIVATE limits access to this app.
        return getApplication().getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
    }
}
