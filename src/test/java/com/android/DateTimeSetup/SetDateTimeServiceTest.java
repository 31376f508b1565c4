/*
 * Drives SetDateTimeService over CDA text files written to a temporary folder, then checks the
 * time zone, locale, system properties, clock, AUTO_TIME and wallpaper it leaves. setUp points
 * cda.dir at a fresh folder and resets shared static state; service() then redirects the wallpaper
 * paths before handleIntent. Most inputs are the sample getSettings with one string replaced, so
 * each test changes one element and the rest stays valid.
 */
package com.android.DateTimeSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.DateTimeSetup.stubs.ShadowWallpaperManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Each test writes its own CDA folder, from the sample CDA in stubs/cda. */
@RunWith(RobolectricTestRunner.class)
public class SetDateTimeServiceTest {
    /**
     * TemporaryFolder gives each test a new root, so neither the CDA folder nor the marker carries
     * over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File cda;
    private File marker;
    private ContentResolver resolver;

    @Before
    public void setUp() throws IOException {
        cda = folder.newFolder("cda");
        marker = new File(folder.getRoot(), "DefaultWallpaper.txt");
        // The CDA stub reads from the folder in cda.dir, so this must be set before the service
        // asks for any CDA key.
        System.setProperty("cda.dir", cda.getPath());
        // Starting at UTC lets a test tell whether the service changed the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowWallpaperManager.wallpaper = null;
        // The static flag blocks any repeat wallpaper, so it is cleared for each test to start as
        // in a fresh process.
        ReflectionHelpers.setStaticField(SetDateTimeService.class, "checkDefaultWallpaper", false);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Writes one CDA key as a file named after it; the CDA stub reads it back trimmed.
     */
    private void cda(String key, String text) throws IOException {
        Files.writeString(new File(cda, key).toPath(), text);
    }

    /**
     * Reads the same key from the checked-in sample folder, relative to the working directory.
     */
    private static String sample(String key) throws IOException {
        return Files.readString(Paths.get("stubs/cda", key));
    }

    /**
     * Both fields are replaced after create() and before any handling, pointing the wallpaper
     * folder at the sample images and the marker at this test's folder.
     */
    private IntentServiceController<SetDateTimeService> service() {
        IntentServiceController<SetDateTimeService> controller =
                Robolectric.buildIntentService(SetDateTimeService.class).create();
        ReflectionHelpers.setField(controller.get(), "HiddenWallpaperPath", "stubs/cda/content/wallpaper/");
        ReflectionHelpers.setField(controller.get(), "EverSetDefaultWallpaperPath", marker.getPath());
        return controller;
    }

    /**
     * The service leaves settings alone unless isCDAUpdate is "true", as
     * updateOtherThanTrueChangesNothing shows.
     */
    private void handle(String settings) throws IOException {
        cda("isCDAUpdate", "true");
        cda("getSettings", settings);
        service().handleIntent();
    }

    /**
     * Reads the shadow clock, which is the one the service sets, in the current default zone.
     */
    private static Calendar clock() {
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(ShadowSystem.currentTimeMillis());
        return clock;
    }

    private static Locale systemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    @Test
    public void appliesCarrierSettings() throws Exception {
        handle(sample("getSettings"));

        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
        assertEquals(Locale.FRANCE, systemLocale());
        assertEquals("fr", SystemProperties.get("persist.sys.language"));
        assertEquals("FR", SystemProperties.get("persist.sys.country"));
        Calendar clock = clock();
        assertEquals(2027, clock.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, clock.get(Calendar.MONTH));
        assertEquals(1, clock.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, clock.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, clock.get(Calendar.MINUTE));
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.AUTO_TIME));
    }

    /**
     * With isCDAUpdate "false" the sample is ignored: the zone stays UTC, the language property
     * stays empty, the clock does not move and AUTO_TIME is never written, so the -1 default comes
     * back.
     */
    @Test
    public void updateOtherThanTrueChangesNothing() throws Exception {
        cda("isCDAUpdate", "false");
        cda("getSettings", sample("getSettings"));
        long now = ShadowSystem.currentTimeMillis();
        service().handleIntent();

        assertEquals("UTC", TimeZone.getDefault().getID());
        assertEquals("", SystemProperties.get("persist.sys.language"));
        assertEquals(now, ShadowSystem.currentTimeMillis());
        assertEquals(-1, Settings.System.getInt(resolver, Settings.System.AUTO_TIME, -1));
    }

    @Test
    public void missingOrEmptyElementSkipsOnlyItsStep() throws Exception {
        // Renaming select-time-zone removes the zone element and removing fr_FR leaves the locale
        // empty; the date and automatic elements still apply.
        handle(sample("getSettings").replace("select-time-zone", "zone").replace("fr_FR", ""));

        assertEquals("UTC", TimeZone.getDefault().getID());
        assertEquals("", SystemProperties.get("persist.sys.language"));
        assertEquals(2027, clock().get(Calendar.YEAR));
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.AUTO_TIME));
    }

    @Test
    public void yearOutsideRangeLeavesClock() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        // Both 1979 and 2037 fall outside the accepted years, so neither call moves the clock,
        // while the sample's 2027 is accepted.
        handle(sample("getSettings").replace("2027", "1979"));
        handle(sample("getSettings").replace("2027", "2037"));

        assertEquals(now, ShadowSystem.currentTimeMillis());
    }

    @Test
    public void localeRules() throws Exception {
        // A locale with no country sets only the language and leaves persist.sys.country empty.
        handle(sample("getSettings").replace("fr_FR", "fr"));
        assertEquals(new Locale("fr"), systemLocale());
        assertEquals("", SystemProperties.get("persist.sys.country"));

        // the product's own language is not pushed
        ShadowSystemProperties.override("ro.product.locale.language", "de");
        handle(sample("getSettings").replace("fr_FR", "de_DE"));
        assertEquals(new Locale("fr"), systemLocale());
        assertEquals("fr", SystemProperties.get("persist.sys.language"));
    }

    @Test
    public void automaticTrueIsNeverWrittenAsZero() throws Exception {
        List<String> seen = new ArrayList<>();
        // The observer records every value AUTO_TIME takes, so a passing write of 0 before the
        // final 1 is caught, not only the end state.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.AUTO_TIME), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        seen.add(Settings.System.getString(resolver, Settings.System.AUTO_TIME));
                    }
                });
        handle(sample("getSettings"));

        assertFalse(seen.isEmpty());
        assertFalse(seen.contains("0"));
    }

    @Test
    public void automaticOtherThanTrueWritesZero() throws Exception {
        // Any text other than true, here yes, writes 0.
        handle(sample("getSettings").replace(">true</automatic>", ">yes</automatic>"));

        assertEquals(0, Settings.System.getInt(resolver, Settings.System.AUTO_TIME));
    }

    /**
     * Runs with no CDA files at all, yet backup.wallpaper is still reset.
     */
    @Test
    public void backupWallpaperOneIsResetToZero() {
        SystemProperties.set("backup.wallpaper", "1");
        service().handleIntent();

        assertEquals("0", SystemProperties.get("backup.wallpaper"));
    }

    /**
     * The validity flag is a parameter because the wallpaper step refuses a CDA whose isCDAValid
     * is false.
     */
    private void wallpaperCda(String valid, String document) throws IOException {
        cda("isCDAValid", valid);
        cda("isCDAUpdate", "true");
        cda("getWallpaper", document);
    }

    @Test
    public void setsDefaultWallpaper() throws Exception {
        wallpaperCda("true", sample("getWallpaper"));
        service().handleIntent();

        assertEquals(60, ShadowWallpaperManager.wallpaper.getWidth());
        assertEquals(100, ShadowWallpaperManager.wallpaper.getHeight());
        assertTrue(marker.exists());
    }

    @Test
    public void setsWallpaperOncePerProcessAndOncePerDevice() throws Exception {
        wallpaperCda("true", sample("getWallpaper"));
        SetDateTimeService service = service().get();
        assertTrue(service.SetDefaultWallPaperFromCDA());
        // Cleared so the null check at the end shows that neither later call set a wallpaper.
        ShadowWallpaperManager.wallpaper = null;

        // the static flag alone blocks a repeat in this process
        assertTrue(marker.delete());
        assertFalse(service.SetDefaultWallPaperFromCDA());
        // the marker alone blocks it in a new process
        ReflectionHelpers.setStaticField(SetDateTimeService.class, "checkDefaultWallpaper", false);
        assertTrue(marker.createNewFile());
        assertFalse(service.SetDefaultWallPaperFromCDA());
        assertNull(ShadowWallpaperManager.wallpaper);
    }

    @Test
    public void invalidCdaOrOtherDocumentSetsNoWallpaper() throws Exception {
        wallpaperCda("false", sample("getWallpaper"));
        assertFalse(service().get().SetDefaultWallPaperFromCDA());

        // Renaming wallpaper-list gives a document of another shape, which is refused like an
        // invalid CDA.
        wallpaperCda("true", sample("getWallpaper").replace("wallpaper-list", "wallpapers"));
        assertFalse(service().get().SetDefaultWallPaperFromCDA());
        assertNull(ShadowWallpaperManager.wallpaper);
    }
}
