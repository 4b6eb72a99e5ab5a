/*
 * Builds the system intent that asks the user to make this app a device administrator. It names
 * PolicyAdmin as the admin component and attaches an explanation string from resources.
 */
package com.pelmetia.mobile.deviceadmin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melletix.pelmetia.k9.R;

public class DeviceAdminIntents {

    public static Intent createAdminIntent(Context context) {
        ComponentName policyAdmin = buildComponentName(context);
        // The explanation text is shown to the user on the system activation screen.
        String description = context.getString(R.string.account_security_policy_explanation);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, policyAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, description);
        return intent;
    }

    private static ComponentName buildComponentName(Context context) {
        return new ComponentName(context, PolicyAdmin.class);
    }

}
