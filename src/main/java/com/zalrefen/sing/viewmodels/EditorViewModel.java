/*
 * Shares editor state between screens through public LiveData fields: updated vocal, karaoke and
 * mixed-track files, a stop-player signal, and filter and editor-button integers, plus a plain
 * file reference. It has no logic of its own; other code posts values and observers react.
 * getSharedPreferences opens the app's private preferences file named by
 * LantazoConstants.SHARED_PREF_NAME.
 */
package com.zalrefen.sing.viewmodels;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.zalrefen.sing.LantazoConstants;

import java.io.File;

public class EditorViewModel extends AndroidViewModel {

    public static final String TAG = "EditorViewModel";
    public MutableLiveData<File> mVocalFileUpdated = new MutableLiveData<>();
    public MutableLiveData<File> mKaraokeFileUpdated = new MutableLiveData<>();
    public MutableLiveData<File> mMixedTrackFileUpdated = new MutableLiveData<>();
    public MutableLiveData<Boolean> mStopAudioPlayer = new MutableLiveData<>();
    public MutableLiveData<Integer> mFilterUpdated = new MutableLiveData<>();
    public MutableLiveData<Integer> mUpdateEditorButton = new MutableLiveData<>();
    public File mLantaZoFile;

    public EditorViewModel(Application application) {
        super(application);
    }

    public SharedPreferences getSharedPreferences() {
        return getApplication().getSharedPreferences(LantazoConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

}
