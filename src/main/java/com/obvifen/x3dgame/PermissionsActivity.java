/*
 * Shows a full-screen splash image and, on API 23 and up, keeps the user here until storage and
 * then phone-state permissions are granted, then starts MainActivity and finishes. Each onResume
 * rechecks. A missing permission leads, after 500 ms, either to a confirm dialog whose callback
 * calls requestPermissions or, once canAsk is false, to a choice dialog that opens the app's
 * system settings page. onRequestPermissionsResult only records, per request code, whether a
 * rationale may still be shown; the flow moves on when the activity resumes after the system
 * dialog or the settings screen. The SMS, calendar and contacts request and denial methods follow
 * the same pattern but are not reached from onResume.
 */
package com.obvifen.x3dgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obvifen.platinfo.api.JHqdazzleActivity;
import com.obvifen.x3dgame.lib.ChoiceDialog;
import com.obvifen.x3dgame.lib.ConfirmDialog;
import com.obvifen.x3dgame.lib.X3DListener;
import com.obvifen.x3dgame.lib.X3DResUtil;

import java.io.IOException;
import java.io.InputStream;

public class PermissionsActivity extends JHqdazzleActivity {
    /**
     * Each request code is a distinct int that ties a requestPermissions call to its branch in
     * onRequestPermissionsResult; PERMISSION_WRITE_SETTINGS is matched in onActivityResult
     * instead.
     */
    private static final int PERMISSION_READ_CALENDAR = 999;
    private static final int PERMISSION_READ_CONTACTS = 444;
    private static final int PERMISSION_READ_PHONE_STATE = 777;
    private static final int PERMISSION_SEND_SMS = 888;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 555;
    private static final int PERMISSION_WRITE_SETTINGS = 666;
    private static final String TAG = "PermissionsActivity";
    private ImageView mImageView;
    /**
     * Set to this in onCreate and cast back to Activity for rationale checks, permission requests
     * and the transition override, so it is null until onCreate runs.
     */
    private Context permissionContext = null;
    /**
     * Shared by the storage and phone-state steps: it starts true and turns false only after a
     * denial for which the system no longer offers a rationale.
     */
    private boolean canAsk = true;
    private boolean canAsk1 = true;
    /**
     * These three flags change only on a denial in onRequestPermissionsResult.
     */
    private boolean canAskSms = true;
    private boolean canAskCalendar = true;
    private boolean canAskContacts = true;

    public PermissionsActivity() {
        super(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.permissionContext = this;
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The fullscreen flag hides the status bar while the splash is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        Resources resources = getResources();
        // Layout and view ids are looked up by name at runtime, so a renamed resource fails only
        // when this runs, not at build time.
        View view = layoutInflater.inflate(resources.getIdentifier("permissions_layout", "layout", getPackageName()), null);
        setContentView(view);
        InputStream inputStream = null;
        try {
            // On a failed open the stream stays null, decodeStream then returns null and the image
            // view is left without a bitmap.
            inputStream = getAssets().open("bin/Data/splash.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.mImageView = view.findViewById(resources.getIdentifier("permissionImageView", "id", getPackageName()));
        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
        this.mImageView.setImageBitmap(bmp);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request codes are the PERMISSION_ constants; other codes are ignored. An empty grantResults
     * counts as a denial. A grant is only logged; onResume rechecks and carries the flow on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes are tested through nested negations: contacts is handled by the outermost else
        // branch at the end, while storage, phone state, SMS and calendar are handled inside.
        if (requestCode != PERMISSION_READ_CONTACTS) {
            if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Storage Permission Denied");
                    // After a denial, shouldShowRequestPermissionRationale is false when the user
                    // chose not to be asked again, which sends the next onResume to the settings
                    // dialog.
                    this.canAsk = ((Activity) this.permissionContext).shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE");
                    Log.d(TAG, "canAsk = " + this.canAsk);
                    return;
                }
                Log.d(TAG, "Storage Permission Granted");
            } else if (requestCode != PERMISSION_READ_PHONE_STATE) {
                if (requestCode != PERMISSION_SEND_SMS) {
                    if (requestCode != PERMISSION_READ_CALENDAR) {
                        return;
                    }
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "PERMISSION_READ_CALENDAR Permission Denied");
                        this.canAskCalendar = ((Activity) this.permissionContext).shouldShowRequestPermissionRationale("android.permission.READ_CALENDAR");
                        Log.d(TAG, "canAskCalendar = " + this.canAskCalendar);
                        return;
                    }
                    Log.d(TAG, "PERMISSION_READ_CALENDAR Permission Granted");
                } else if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "PERMISSION_SEND_SMS Permission Denied");
                    this.canAskSms = ((Activity) this.permissionContext).shouldShowRequestPermissionRationale("android.permission.READ_SMS");
                    Log.d(TAG, "canAskSms = " + this.canAskSms);
                    return;
                } else {
                    Log.d(TAG, "PERMISSION_SEND_SMS Permission Granted");
                }
            } else if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "READ_PHONE_STATE Permission Denied");
                // canAsk stays true while phone state still allows a rationale; write-settings is
                // no runtime permission and never does. This writes the same canAsk flag as the
                // storage branch.
                this.canAsk = ((Activity) this.permissionContext).shouldShowRequestPermissionRationale("android.permission.READ_PHONE_STATE");
                Log.d(TAG, "canAsk = " + this.canAsk);
            } else {
                Log.d(TAG, "READ_PHONE_STATE Permission Granted");
            }
        } else if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "PERMISSION_READ_CONTACTS Permission Denied");
            this.canAskContacts = ((Activity) this.permissionContext).shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS");
            Log.d(TAG, "canAskContacts = " + this.canAskContacts);
        } else {
            Log.d(TAG, "PERMISSION_READ_CONTACTS Permission Granted");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult");
        // resultCode is ignored; canWrite is asked directly, and a grant is only logged.
        if (requestCode == PERMISSION_WRITE_SETTINGS && Settings.System.canWrite(this)) {
            Log.i(TAG, "onActivityResult write settings granted");
        }
    }

    /**
     * The system request goes out only after the user confirms the dialog. Its result arrives here
     * with PERMISSION_WRITE_EXTERNAL_STORAGE. mContext must be an Activity.
     */
    public void requireStoragePermission(final Context mContext) {
        // Title and description are string resources found by name through X3DResUtil, so mContext
        // must resolve those names.
        ConfirmDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                ((Activity) mContext).requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_WRITE_EXTERNAL_STORAGE);
            }
        }, mContext.getString(X3DResUtil.getStringId(mContext, "permission.WRITE_EXTERNAL_STORAGE.title")), mContext.getString(X3DResUtil.getStringId(mContext, "permission.WRITE_EXTERNAL_STORAGE.desc")));
    }

    /**
     * Phone state and write-settings go out in one request under one code; grantResults follows
     * this order, so index 0 in the result handler is phone state.
     */
    public void requireReadPhoneStatePermission(final Context mContext) {
        ConfirmDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                ((Activity) mContext).requestPermissions(new String[]{"android.permission.READ_PHONE_STATE", "android.permission.WRITE_SETTINGS"}, PERMISSION_READ_PHONE_STATE);
            }
        }, mContext.getString(X3DResUtil.getStringId(mContext, "permission.READ_PHONE_STATE.title")), mContext.getString(X3DResUtil.getStringId(mContext, "permission.READ_PHONE_STATE.desc")));
    }

    /**
     * Same confirm-then-request pattern, answered under PERMISSION_SEND_SMS.
     */
    public void requiresmsPermission(final Context mContext) {
        ConfirmDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                ((Activity) mContext).requestPermissions(new String[]{"android.permission.SEND_SMS"}, PERMISSION_SEND_SMS);
            }
        }, mContext.getString(X3DResUtil.getStringId(mContext, "permission.SEND_SMS.title")), mContext.getString(X3DResUtil.getStringId(mContext, "permission.SEND_SMS.desc")));
    }

    /**
     * Same pattern, answered under PERMISSION_READ_CALENDAR.
     */
    public void requirecalendarPermission(final Context mContext) {
        ConfirmDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                ((Activity) mContext).requestPermissions(new String[]{"android.permission.READ_CALENDAR"}, PERMISSION_READ_CALENDAR);
            }
        }, mContext.getString(X3DResUtil.getStringId(mContext, "permission.READ_CALENDAR.title")), mContext.getString(X3DResUtil.getStringId(mContext, "permission.READ_CALENDAR.desc")));
    }

    /**
     * Same pattern, answered under PERMISSION_READ_CONTACTS.
     */
    public void requirecontactPermission(final Context mContext) {
        ConfirmDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                ((Activity) mContext).requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, PERMISSION_READ_CONTACTS);
            }
        }, mContext.getString(X3DResUtil.getStringId(mContext, "permission.READ_CONTACTS.title")), mContext.getString(X3DResUtil.getStringId(mContext, "permission.READ_CONTACTS.desc")));
    }

    /**
     * Only the dialog's callback acts: it opens the system app-details page for this package,
     * where the user can grant the permission by hand, and the next onResume rechecks.
     */
    public void denysmsPermissionChoice(final Context mContext) {
        ChoiceDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                // The package: URI selects this app's own entry on the details screen.
                Uri uri = Uri.parse("package:" + mContext.getPackageName());
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                mContext.startActivity(intent);
            }
        }, "permission.denied.title", mContext.getString(X3DResUtil.getStringId(mContext, "permission.SEND_SMS.denied")), false);
    }

    /**
     * Same settings shortcut with the storage denial text; onResume uses it once canAsk is false
     * and storage is still missing.
     */
    public void denyPermissionChoice(final Context mContext) {
        ChoiceDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                Uri uri = Uri.parse("package:" + mContext.getPackageName());
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                mContext.startActivity(intent);
            }
        }, "permission.denied.title", mContext.getString(X3DResUtil.getStringId(mContext, "permission.WRITE_EXTERNAL_STORAGE.denied")), false);
    }

    /**
     * Same shortcut with the phone-state text; reached only after storage is granted.
     */
    public void denyReadPhoneStatePermissionChoice(final Context mContext) {
        ChoiceDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                Uri uri = Uri.parse("package:" + mContext.getPackageName());
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                mContext.startActivity(intent);
            }
        }, "permission.denied.title", mContext.getString(X3DResUtil.getStringId(mContext, "permission.READ_PHONE_STATE.denied")), false);
    }

    public void denycalendarPermissionChoice(final Context mContext) {
        ChoiceDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                Uri uri = Uri.parse("package:" + mContext.getPackageName());
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                mContext.startActivity(intent);
            }
        }, "permission.denied.title", mContext.getString(X3DResUtil.getStringId(mContext, "permission.READ_CALENDAR.denied")), false);
    }

    public void denycontactsPermissionChoice(final Context mContext) {
        ChoiceDialog.start(mContext, new X3DListener() {
            @Override
            public void x3dCallback() {
                Uri uri = Uri.parse("package:" + mContext.getPackageName());
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                mContext.startActivity(intent);
            }
        }, "permission.denied.title", mContext.getString(X3DResUtil.getStringId(mContext, "permission.READ_CONTACTS.denied")), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Below API 23 permissions are granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(TAG, "Android API Level<23. Directly goMainActivity");
            goMainActivity();
        } else if (this.permissionContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The Handler is created here on the main thread, so the delayed dialog runs there 500
            // ms later; canAsk is read when the runnable runs, not when it is posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (canAsk) {
                        Log.d(TAG, "Storage Permission is not granted: start requiring");
                        requireStoragePermission(permissionContext);
                        return;
                    }
                    Log.d(TAG, "User set No Longer Ask. Have to make a choice.");
                    denyPermissionChoice(permissionContext);
                }
            }, 500L);
        } else if (this.permissionContext.checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (canAsk) {
                        Log.d(TAG, "READ_PHONE_STATE Permission is not granted: start requiring");
                        requireReadPhoneStatePermission(permissionContext);
                        return;
                    }
                    Log.d(TAG, "User set No Longer Ask. Have to make a choice.");
                    denyReadPhoneStatePermissionChoice(permissionContext);
                }
            }, 500L);
        } else {
            // Both permissions are held; the log text names only storage.
            Log.d(TAG, "Storage Permission has already been granted.");
            goMainActivity();
        }
    }

    /**
     * Called from onResume only, either on older platforms or once both required permissions are
     * held.
     */
    private void goMainActivity() {
        Log.d(TAG, "goMainActivity");
        startActivity(new Intent(this, MainActivity.class));
        ((Activity) this.permissionContext).overridePendingTransition(0, 0);
        finish();
    }
}
