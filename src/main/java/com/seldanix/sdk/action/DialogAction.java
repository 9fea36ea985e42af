package com.seldanix.sdk.action;

import android.content.Context;
import android.content.Intent;

import com.seldanix.sdk.activities.PopupDialogActivity;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.util.PackConverter;

/**
 * Shows PopupDialogActivity with the action's data, unless it is already shown
 */
public final class DialogAction extends ContextCallback {

    public DialogAction(Pack pack) {
        super(ActionType.DIALOG, pack);
    }

    @Override
    public void execute(Context context) {
        // Only one popup at a time. While the static flag is set, later dialog actions are
        // dropped.
        if (PopupDialogActivity.getVisible()) {
            return;
        }
        Intent intent = new Intent(context, PopupDialogActivity.class);
        // PopupDialogActivity builds a dialog only for intents carrying this exact action.
        intent.setAction("");
        intent.putExtras(PackConverter.toBundle(pack));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Set right after starting, before the activity runs, so an action that arrives meanwhile
        // is already refused.
        PopupDialogActivity.setDialogVisible(true);
    }
}
