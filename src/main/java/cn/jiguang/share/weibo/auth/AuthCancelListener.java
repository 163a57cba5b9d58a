/*
 * Click handler for the cancel label that tells its WeiboAuthActivity to cancel authorization
 * before finishing it, so the helper is notified first.
 */
package cn.jiguang.share.weibo.auth;

import android.view.View;

class AuthCancelListener implements View.OnClickListener {
    final WeiboAuthActivity activity;

    AuthCancelListener(WeiboAuthActivity authActivity) {
        this.activity = authActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.cancelAuth();
        this.activity.finish();
    }
}
