/*
 * Robolectric tests for PermissionsActivity, which is started from the app's launch intent. They
 * step through the storage prompt, then the phone-state prompt, then the hand-off to MainActivity.
 * Each step needs a permission result, then a pause and resume, then about 500 ms of looper time
 * before the next dialog appears. They also check that denied permissions lead to a dialog that
 * opens the app's system settings page, and that the SMS, calendar and contacts prompts use their
 * own request codes.
 */
package com.obvifen.x3dgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String PHONE = "android.permission.READ_PHONE_STATE";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Checks that the manifest's launch intent really targets PermissionsActivity before building
     * it through create, start and resume.
     */
    private ActivityController<PermissionsActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PermissionsActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionsActivity.class, launcher).setup();
    }

    /**
     * The dialogs appear only after a delay, so the looper clock is advanced before the most
     * recent dialog is read.
     */
    private AlertDialog dialogAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the positive button, then idles so the request or activity start it triggers has
     * happened before the asserts.
     */
    private static void choose(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The settings intent must point at this package's application details screen through a
     * package: URI.
     */
    private static void assertOpensSettings(ShadowActivity shadow) {
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.obvifen.x3dgame", settings.getDataString());
    }

    @Test
    public void asksForStorageThenPhoneStateThenStartsTheGame() {
        ActivityController<PermissionsActivity> controller = launch();
        PermissionsActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // The activity must run full screen, with a 64 px wide splash bitmap in its image view.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ImageView splash = activity.findViewById(R.id.permissionImageView);
        assertEquals(64, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());

        AlertDialog storage = dialogAfter(500);
        assertEquals(text(R.string.permission_WRITE_EXTERNAL_STORAGE_title), shadowOf(storage).getTitle());
        assertEquals(text(R.string.permission_WRITE_EXTERNAL_STORAGE_desc), shadowOf(storage).getMessage());
        choose(storage);
        // The storage request uses code 555 and asks for write external storage only.
        assertEquals(555, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);

        // The permission is granted in the shadow first, so the check after resume sees it and
        // moves on to the phone-state prompt.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(555, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        AlertDialog phone = dialogAfter(500);
        assertEquals(text(R.string.permission_READ_PHONE_STATE_title), shadowOf(phone).getTitle());
        choose(phone);
        assertEquals(777, shadow.getLastRequestedPermission().requestCode);
        // Denied once: the prompt comes back on the next resume.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        // The result names two permissions, both denied, and the test expects the same phone-state
        // prompt to come back.
        activity.onRequestPermissionsResult(777, new String[] {PHONE, "android.permission.WRITE_SETTINGS"},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertEquals(text(R.string.permission_READ_PHONE_STATE_title), shadowOf(dialogAfter(500)).getTitle());

        // Once both permissions are held, resuming should start MainActivity and finish this
        // activity.
        shadowOf(app).grantPermissions(PHONE);
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permanentStorageDenialOffersTheSettingsPage() {
        ActivityController<PermissionsActivity> controller = launch();
        PermissionsActivity activity = controller.get();
        // No grant and no rationale flag are set before this denial, and the activity then shows a
        // denied dialog whose positive button opens settings.
        activity.onRequestPermissionsResult(555, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        AlertDialog choice = dialogAfter(500);
        assertEquals(text(R.string.permission_denied_title), shadowOf(choice).getTitle());
        assertEquals(text(R.string.permission_WRITE_EXTERNAL_STORAGE_denied), shadowOf(choice).getMessage());
        choose(choice);
        assertOpensSettings(shadowOf(activity));
    }

    @Test
    public void otherPromptsRequestTheirCodesAndDenialsOpenSettings() {
        PermissionsActivity activity = launch().get();
        ShadowActivity shadow = shadowOf(activity);
        // Each prompt is shown directly and accepted, and its request must use the matching code
        // in codes and the matching single permission.
        List<Consumer<PermissionsActivity>> prompts = List.of(
                a -> a.requiresmsPermission(a), a -> a.requirecalendarPermission(a), a -> a.requirecontactPermission(a));
        int[] codes = {888, 999, 444};
        String[] permissions = {"android.permission.SEND_SMS", "android.permission.READ_CALENDAR",
                "android.permission.READ_CONTACTS"};
        for (int i = 0; i < codes.length; i++) {
            prompts.get(i).accept(activity);
            choose(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(codes[i], shadow.getLastRequestedPermission().requestCode);
            assertArrayEquals(new String[] {permissions[i]}, shadow.getLastRequestedPermission().requestedPermissions);
        }
        // Each of the four denial dialogs, once accepted, must open the same application settings
        // page.
        List<Consumer<PermissionsActivity>> denials = List.of(a -> a.denysmsPermissionChoice(a),
                a -> a.denycalendarPermissionChoice(a), a -> a.denycontactsPermissionChoice(a),
                a -> a.denyReadPhoneStatePermissionChoice(a));
        for (Consumer<PermissionsActivity> denial : denials) {
            denial.accept(activity);
            choose(ShadowAlertDialog.getLatestAlertDialog());
            assertOpensSettings(shadow);
        }
    }
}
