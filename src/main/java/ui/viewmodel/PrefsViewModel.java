package ui.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.lantazo.util.AppConstants;

import java.io.File;

public class PrefsViewModel extends AndroidViewModel {
    public MutableLiveData<File> eventLive;
    public MutableLiveData<File> stepLive;
    public MutableLiveData<File> errorLive;
    public MutableLiveData<Boolean> positionLive;
    public MutableLiveData<Integer> playbackLive;
    public MutableLiveData<Integer> loadingLive;

    public PrefsViewModel(Application application) {
        super(application);

        eventLive = new MutableLiveData<>();
        stepLive = new MutableLiveData<>();
        errorLive = new MutableLiveData<>();
        positionLive = new MutableLiveData<>();
        playbackLive = new MutableLiveData<>();
        loadingLive = new MutableLiveData<>();
    }

    public SharedPreferences getPreferences() {
        return getApplication().getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
    }
}
