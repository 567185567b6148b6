package com.zalrefen.sing;

import com.zalrefen.sing.view.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.favorites.RecorderFragment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void returningUserLandsOnTheRecorder() {
        HomeActivity home = AppStart.launchHome().get();
        assertTrue(AppStart.shown(home) instanceof RecorderFragment);
    }
}
