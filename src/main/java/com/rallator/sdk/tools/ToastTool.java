/*
 * Shows a toast; any duration above 2000 ms becomes long and all others short.
 */
package com.rallator.sdk.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastTool {

    public static void showToast(Context context, String msg, int ms) {
        Toast.makeText(context, msg,
                ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
