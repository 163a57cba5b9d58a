package cn.jiguang.share.android.ui;

import android.app.Activity;

/** A screen shown inside a hosting Activity that it is handed. */
public class PluginActivity {

    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getContext() {
        return activity;
    }

    public void finish() {
        activity.finish();
    }

    public void onBackPress() {
        finish();
    }
}
