package com.alradex.telltale;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import org.libsdl.app.SDLActivity;

/**
 * Base activity of the game: the engine calls the provider-independent and platform-specific
 * hooks below, which each flavour (Google, Amazon) implements.
 */
public abstract class TelltaleActivity extends SDLActivity {

    static {
        // The subclasses' static initializers call native methods, so the library must be loaded
        // before them.
        SDLActivity.loadNativeLibraries();
    }

    // The running game activity, or null
    static TelltaleActivity mTelltaleSingleton;

    // The intent that launched this activity on a fresh create (not on a restore from saved state),
    // or that last reached it; cleared once its notification open has been logged
    Intent newIntent;

    public static native void nativeOnPurchaseComplete(String sku, boolean success, String message);

    static String getMachineID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected String getHardwareModel() {
        return Build.MODEL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTelltaleSingleton = this;
        if (savedInstanceState == null) {
            newIntent = getIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newIntent = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened from a notification: tell the engine once, then forget the intent so later
        // resumes do not report it again.
        if (newIntent != null
                && TelltaleFirebaseMessagingService.INTENT_ACTION_NOTIFICATION_OPEN.equals(newIntent.getAction())) {
            TelltaleFirebaseMessagingService.logMessageOpenedAppEvent(
                    TelltaleFirebaseMessagingService.flattenStringExtras(newIntent));
            newIntent = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (mTelltaleSingleton == this) {
            mTelltaleSingleton = null;
        }
        super.onDestroy();
    }

    /********************************************\
        Provider-independent virtual methods
    \********************************************/
    protected abstract boolean isDataAvailableInternal();

    protected abstract void onPurchaseInternal(String sku);

    protected abstract void onPurchaseVerificationResult(String vendor, String vendorData, String sku, boolean isSuccess);

    protected abstract void updatePurchasesInternal(String[] skus);

    /********************************************\
        Platform-specific virtual methods
    \********************************************/
    protected abstract boolean doFacebookLoginInternal(String scopes);

    protected abstract String getFacebookAcessTokenInternal(String packageName);

    protected abstract String getPurchaseProviderInternal();

    protected abstract boolean isFacebookLoginActiveInternal();

    protected abstract boolean isSignedInInternal();

    protected abstract boolean isTVInternal();

    protected abstract void onUnlockAchievementInternal(String achievementId);

    protected abstract void openAchievementUIInternal();

    protected abstract void startVideoRecordingInternal();
}
