/*
 * Builds, in code, a 45dp white title bar for an authorization plugin screen, with a tappable
 * cancel label on the left and a centered single-line title. The caller sets the subtitle and the
 * AuthorizeHelper; the title text is read only while buildView runs, so setSubtitle has to come
 * first to show up. Both the cancel label (through AuthCancelListener) and the back key end in
 * cancelAuth, which notifies the helper unless the finished flag is set or no helper was given. A
 * static initializer fills the table of colors and text used by the view.
 */
package cn.jiguang.share.weibo.auth;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.share.android.auth.AuthorizeHelper;
import cn.jiguang.share.android.ui.PluginActivity;
import cn.jiguang.share.android.utils.AndroidUtils;

public class WeiboAuthActivity extends PluginActivity {
    protected TextView cancelView;
    protected TextView titleView;
    protected String subtitle;
    protected AuthorizeHelper authorizeHelper;
    /**
     * While true, cancelAuth stays silent, so the helper hears of a cancel only while this flag is
     * false.
     */
    private boolean finished;

    /**
     * Lays out cancelView and titleView inside a RelativeLayout and wires the cancel click; the
     * fields are assigned here, so they stay null until this method has run.
     */
    protected View buildView() {
        RelativeLayout rootLayout = new RelativeLayout(this.getContext());
        ViewGroup.LayoutParams rootLayoutLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dp2px(this.getContext(), 45));
        rootLayout.setLayoutParams(rootLayoutLayoutParams);
        rootLayout.setBackgroundColor(Color.WHITE);
        this.cancelView = new TextView(this.getContext());
        this.cancelView.setClickable(true);
        this.cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
        // The label gets a two-state color list built from table entries 1 and 0; Color.parseColor
        // throws IllegalArgumentException if either entry is not a valid color string.
        this.cancelView.setTextColor(AndroidUtils.createColorStateList(Color.parseColor(strings[1]), Color.parseColor(strings[0])));
        this.cancelView.setText(strings[2]);
        RelativeLayout.LayoutParams cancelViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelViewLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
        cancelViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        cancelViewLayoutParams.leftMargin = AndroidUtils.dp2px(this.getContext(), 10);
        cancelViewLayoutParams.rightMargin = AndroidUtils.dp2px(this.getContext(), 10);
        this.cancelView.setLayoutParams(cancelViewLayoutParams);
        rootLayout.addView(this.cancelView);
        this.titleView = new TextView(this.getContext());
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        this.titleView.setTextColor(Color.parseColor(strings[3]));
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setSingleLine(true);
        this.titleView.setGravity(Gravity.CENTER);
        // The title is capped at 160dp and set to one line with an end ellipsis, so a long
        // subtitle is cut off instead of overlapping the cancel label.
        this.titleView.setMaxWidth(AndroidUtils.dp2px(this.getContext(), 160));
        RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.titleView.setLayoutParams(titleViewLayoutParams);
        rootLayout.addView(this.titleView);
        // Reads subtitle only now, so a later setSubtitle call does not change the displayed
        // title.
        this.titleView.setText(this.subtitle);
        this.cancelView.setOnClickListener(new AuthCancelListener(this));
        return rootLayout;
    }

    public void setAuthorizeHelper(AuthorizeHelper authorizeHelper) {
        this.authorizeHelper = authorizeHelper;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Skipped when finished is set or no helper has been given, so an unset helper does not cause
     * a NullPointerException.
     */
    void cancelAuth() {
        if (!this.finished && this.authorizeHelper != null) {
            this.authorizeHelper.onAuthCancle();
        }

    }

    @Override
    public void onBackPress() {
        // The base handling runs before the helper is told the authorization was cancelled.
        super.onBackPress();
        this.cancelAuth();
    }

    /**
     * Colors at indexes 0, 1 and 3 and label text at index 2, filled by the static initializer
     * below.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        // Each outer pass transforms one source string character by character with a five-value
        // key cycled by position, stores it, and moves to the next slot; stage -1 fills slot 0,
        // stages 0 and 1 fill slots 1 and 2, and stage 2 fills slot 3 and stops.
        String[] decoded = new String[4];
        String source = "";
        int stage = -1;
        int index = 0;
        outer: while (true) {
            char[] chars = source.toCharArray();
            int length = chars.length;
            int position = 0;
            int decoding;
            if (length == 1) {
                decoding = 1;
            } else {
                decoding = 0;
            }
            while (true) {
                if (decoding != 0) {
                    int keyIndex = position;
                    while (true) {
                        char ch = chars[position];
                        int keySlot = keyIndex % 5;
                        chars[position] = (char) (ch ^ (keySlot != 0 ? keySlot != 1 ? keySlot != 2 ? keySlot != 3 ? 32 : 24 : 39 : 106 : 33));
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        position = length;
                    }
                    position = keyIndex;
                    decoding = 0;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    if (stage != 0) {
                        if (stage != 1) {
                            if (stage == 2) {
                                decoded[index] = value;
                                strings = decoded;
                                break outer;
                            }
                            decoded[index] = value;
                            source = "";
                            stage = 0;
                            index = 1;
                        } else {
                            decoded[index] = value;
                            source = "";
                            stage = 2;
                            index = 3;
                        }
                    } else {
                        decoded[index] = value;
                        source = "";
                        stage = 1;
                        index = 2;
                    }
                    break;
                }
                decoding = 1;
            }
        }
    }
}
