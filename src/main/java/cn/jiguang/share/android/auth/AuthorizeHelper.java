package cn.jiguang.share.android.auth;

/** The sign-in flow's side of an authorization screen, handed in by that flow. */
public interface AuthorizeHelper {

    void onAuthCancle();
}
