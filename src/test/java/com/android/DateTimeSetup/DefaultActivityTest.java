/*
 * Launches DefaultActivity under Robolectric and checks its one-shot boot work: it starts
 * SetDateTimeService, turns backup on, disables its own component and finishes.
 */
package com.android.DateTimeSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.android.DateTimeSetup.stubs.BackupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultActivityTest {

    @Test
    public void startsServiceEnablesBackupAndDisablesItself() throws Exception {
        // Must come before setup(): the stub turns setBackupEnabled(true) into Settings.Secure
        // backup_enabled, which is the 1 checked below.
        BackupService.register();
        DefaultActivity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();

        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The started intent is resolved through the package manager, so the check holds whether
        // the intent names the service by class or by action.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetDateTimeService.class.getName(), pm.resolveService(started, 0).serviceInfo.name);
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "backup_enabled"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, DefaultActivity.class)));
        assertTrue(activity.isFinishing());
    }
}
