/*
 * Tests the static helpers of PermissionUtils against a plain Robolectric activity. It covers the
 * permission status lookup, the explanation and exit dialogs with the finished and value flags
 * they set, and the mapping from permission IDs to permission strings and texts. Dialogs are found
 * as the latest shown alert after idling the main looper. Permission requests are read from the
 * activity shadow.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.alradex.gameapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The dialog status in PermissionUtils is static and outlives each test (the exit dialog can never
 * be closed here), so every test checks the status only after showing its own dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * JUnit creates the class anew for each test, so each test gets its own activity and its own
     * record of requested permissions.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void checkPermissionStatusAnswersEachState() {
        // For a permission that has not been granted, the first check answers FIRSTTIME_ASKED and
        // the second, with no rationale flag, answers PERMANENTLY_DENIED. PHONE still answering
        // FIRSTTIME_ASKED shows this is tracked per permission.
        assertEquals(PermissionUtils.PERM_STATUS_FIRSTTIME_ASKED, PermissionUtils.checkPermissionStatus(activity, STORAGE));
        assertEquals(PermissionUtils.PERM_STATUS_PERMANENTLY_DENIED, PermissionUtils.checkPermissionStatus(activity, STORAGE));
        assertEquals(PermissionUtils.PERM_STATUS_FIRSTTIME_ASKED, PermissionUtils.checkPermissionStatus(activity, PHONE));

        // With the rationale flag set, the same denied permission reports PREVIOUSLY_DENIED.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertEquals(PermissionUtils.PERM_STATUS_PREVIOUSLY_DENIED, PermissionUtils.checkPermissionStatus(activity, STORAGE));

        // A granted permission reports GRANTED whatever was answered before.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        assertEquals(PermissionUtils.PERM_STATUS_GRANTED, PermissionUtils.checkPermissionStatus(activity, STORAGE));
    }

    @Test
    public void explanationRequestsThePermissionOnOkAndOnDismiss() {
        PermissionUtils.showPermissionExplanation(activity, PermissionUtils.PERM_ID_READ_PHONE_STATE);
        assertFalse(PermissionUtils.getPermissionDialogFinished());
        AlertDialog dialog = latestDialog(activity.getString(R.string.text_perm_read_phone_state));
        // Pressing the neutral button closes the dialog, sets finished with value true, and
        // requests the permission with its ID as the request code.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(PermissionUtils.getPermissionDialogFinished());
        assertTrue(PermissionUtils.getPermissionDialogValue());
        assertRequested(PHONE, PermissionUtils.PERM_ID_READ_PHONE_STATE);

        PermissionUtils.showPermissionExplanation(activity, PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE);
        assertFalse(PermissionUtils.getPermissionDialogFinished());
        // Dismissing instead of pressing the button still finishes and requests the permission,
        // but leaves the value false.
        latestDialog(activity.getString(R.string.text_perm_write_external_storage)).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PermissionUtils.getPermissionDialogFinished());
        assertFalse(PermissionUtils.getPermissionDialogValue());
        assertRequested(STORAGE, PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void exitMessageShowsTheExitText() {
        // Closing this dialog calls System.exit, so it stays open.
        PermissionUtils.showPermissionExitMessage(activity, PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE);
        assertFalse(PermissionUtils.getPermissionDialogFinished());
        // Only the message and the showing state are checked, through latestDialog.
        latestDialog(activity.getString(R.string.text_perm_write_external_storage_exit));
    }

    @Test
    public void permissionStringsAndRequiredAndUnknownIds() {
        assertEquals(PHONE, PermissionUtils.getPermissionString(PermissionUtils.PERM_ID_READ_PHONE_STATE));
        assertEquals(STORAGE, PermissionUtils.getPermissionString(PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE));
        assertTrue(PermissionUtils.isPermissionRequired(PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE));
        assertFalse(PermissionUtils.isPermissionRequired(PermissionUtils.PERM_ID_READ_PHONE_STATE));
        // An unknown ID is not required and maps to empty strings; READ_PHONE_STATE also has an
        // empty exit message.
        assertFalse(PermissionUtils.isPermissionRequired(99));
        assertEquals("", PermissionUtils.getPermissionString(99));
        assertEquals("", PermissionUtils.getPermissionExplanation(activity, 99));
        assertEquals("", PermissionUtils.getPermissionExitMessage(activity, PermissionUtils.PERM_ID_READ_PHONE_STATE));
    }

    private static AlertDialog latestDialog(String message) {
        // Idles first so that a dialog shown through a posted message is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void assertRequested(String permission, int requestCode) {
        // Only the last request is read, so each call checks the request made by the dialog just
        // handled.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        assertEquals(requestCode, request.requestCode);
    }
}
