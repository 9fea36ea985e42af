package com.seldanix.sdk.action;

import android.content.Context;
import android.content.Intent;

import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.util.Pack;

/**
 * Opens the app
 */
public final class AppAction extends ContextCallback {

    public AppAction(Pack pack) {
        super(ActionType.APP, pack);
    }

    @Override
    public void execute(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // For an app without a launcher activity, a warning is logged and nothing opens.
        if (intent == null) {
            SeldaNixLogger.warn("The app has no launch intent");
            return;
        }
        // NEW_TASK because this may run from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
