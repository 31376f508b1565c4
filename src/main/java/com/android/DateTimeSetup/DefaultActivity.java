package com.android.DateTimeSetup;

import android.app.Activity;
import android.app.backup.IBackupManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;

/**
 * Runs once: starts the settings service, enables backup, then disables its own
 * component so it cannot be launched again.
 */
public class DefaultActivity extends Activity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Launch SetDateTimeService (create if needed)
        Intent i = new Intent();
        i.setClassName("com.android.DateTimeSetup", "com.android.DateTimeSetup.SetDateTimeService");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startService(i);

        // inform backup manager that backup feature can be used
        IBackupManager bm = IBackupManager.Stub.asInterface(ServiceManager.getService("backup"));
        if (bm != null) {
            try {
                bm.setBackupEnabled(true);
            } catch (RemoteException e) {
            }
        }

        //Disable DefaultActivity Component access.
        PackageManager pm = getPackageManager();
        ComponentName component = new ComponentName(this,DefaultActivity.class);
        // DONT_KILL_APP keeps this process alive after the component is disabled, so the service
        // just started and finish() below still run.
        pm.setComponentEnabledSetting(component,
                                      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                      PackageManager.DONT_KILL_APP);

        finish();
    }
}
