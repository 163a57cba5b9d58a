package com.obvifen.platinfo.api;

import android.app.Activity;

/** Base Activity of the game's screens. */
public class JHqdazzleActivity extends Activity {

    public JHqdazzleActivity(int flag) {
        super();
    }
}
