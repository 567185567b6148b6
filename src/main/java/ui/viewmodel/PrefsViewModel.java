package ui.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.t_2;

import app.lantazo.util.AppConstants;

public class PrefsViewModel extends AndroidViewModel {
    public t_2 eventLive;
    public t_2 stepLive;
    public t_2 errorLive;
    public t_2 positionLive;
    public t_2 playbackLive;
    public t_2 loadingLive;

    public PrefsViewModel(Application application) {
        super(application);

        eventLive = new t_2();
        stepLive = new t_2();
        errorLive = new t_2();
        positionLive = new t_2();
        playbackLive = new t_2();
        loadingLive = new t_2();
    }

    public SharedPreferences getPreferences() {
        return getApplication().getSharedPreferences(AppConstants.preferencesName, Context.MODE_PRIVATE);
    }
}
