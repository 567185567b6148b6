package com.zalrefen.sing.Interface;

/**
 * Interface to communicate between fragment and home activity.
 */
public interface HomeActivityInterface {
     /**
      * Tags passed by callers include "FRAGMENT_TAG_RECORDER" and "FRG_TAG_PREMIUM".
      */
     void showFragment(String fragTag);
     void showAd();
}
