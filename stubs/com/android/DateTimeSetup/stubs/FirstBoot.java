/*
 * Runs on the host, not a device: the service's wallpaper folder and marker file are redirected by
 * reflection to the CDA folder and a new temp directory, so a marker from an earlier run is never
 * found.
 */
package com.android.DateTimeSetup.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.res.Resources;
import android.provider.Settings;

import com.android.DateTimeSetup.DefaultActivity;
import com.android.DateTimeSetup.SetDateTimeService;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's first boot on the Robolectric host: launches DefaultActivity, hands
 * the service intent it started to SetDateTimeService, then prints what the device now has.
 * Input: the CDA folder in -Dcda.dir (by default stubs/cda). Run: mvn -q test -Dtest=FirstBoot
 */
@RunWith(RobolectricTestRunner.class)
public class FirstBoot {

    @Test
    public void firstBoot() throws Exception {
        ShadowLog.stream = System.out;
        BackupService.register();
        Robolectric.buildActivity(DefaultActivity.class).setup();

        Application app = RuntimeEnvironment.getApplication();
        IntentServiceController<SetDateTimeService> service = Robolectric.buildIntentService(
                SetDateTimeService.class, shadowOf(app).getNextStartedService()).create();
        ReflectionHelpers.setField(service.get(), "HiddenWallpaperPath", ShadowCdaResources.folder() + "/content/wallpaper/");
        File marker = new File(Files.createTempDirectory("DateTimeSetup").toFile(), "DefaultWallpaper.txt");
        ReflectionHelpers.setField(service.get(), "EverSetDefaultWallpaperPath", marker.getPath());
        service.handleIntent().destroy();

        System.out.println("backup enabled: " + Settings.Secure.getInt(app.getContentResolver(), "backup_enabled", 0));
        System.out.println("DefaultActivity component state: " + app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, DefaultActivity.class)));
        System.out.println("time zone: " + TimeZone.getDefault().getID());
        System.out.println("locale: " + Resources.getSystem().getConfiguration().getLocales().get(0));
        System.out.println("date and time: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ShadowSystem.currentTimeMillis())));
        System.out.println("auto_time: " + Settings.System.getInt(app.getContentResolver(), Settings.System.AUTO_TIME, -1));
        System.out.println("wallpaper: " + (ShadowWallpaperManager.wallpaper == null ? "none"
                : ShadowWallpaperManager.wallpaper.getWidth() + "x" + ShadowWallpaperManager.wallpaper.getHeight()));
    }
}
