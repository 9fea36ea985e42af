package com.seldanix.sdk.action;

import android.content.Context;
import android.content.Intent;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.activities.RequestAccessDialogActivity;
import com.seldanix.sdk.util.Pack;

/**
 * Shows RequestAccessDialogActivity with the action's texts
 */
public final class RequestAccessAction extends ContextCallback {

    public RequestAccessAction(Pack pack) {
        super(ActionType.REQUEST_ACCESS, pack);
    }

    /**
     * Unlike DialogAction, nothing here limits it to one open dialog.
     */
    @Override
    public void execute(Context context) {
        Intent intent = new Intent(context, RequestAccessDialogActivity.class);
        // A missing value is put as a null extra.
        intent.putExtra(Constants.decode(""), pack.getString(Constants.decode(""), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
