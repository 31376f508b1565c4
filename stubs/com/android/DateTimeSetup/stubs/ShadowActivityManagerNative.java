/*
 * Each getDefault() call builds a new proxy, unlike ActivityManagerNative, which returns one
 * shared IActivityManager, and every method but getConfiguration and updateConfiguration throws
 * here.
 */
package com.android.DateTimeSetup.stubs;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemProperties;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system's activity manager: answers getConfiguration() with a copy of the
 * system configuration, and updateConfiguration(config) by applying it to the system resources
 * and the default locale, storing a locale the user set in persist.sys.language and
 * persist.sys.country.
 */
@Implements(ActivityManagerNative.class)
public class ShadowActivityManagerNative {

    @Implementation
    protected static IActivityManager getDefault() {
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    Resources system = Resources.getSystem();
                    switch (method.getName()) {
                        case "getConfiguration":
                            return new Configuration(system.getConfiguration());
                        case "updateConfiguration":
                            Configuration config = (Configuration) args[0];
                            system.updateConfiguration(config, null);
                            Locale.setDefault(config.locale);
                            if (config.userSetLocale) {
                                SystemProperties.set("persist.sys.language", config.locale.getLanguage());
                                SystemProperties.set("persist.sys.country", config.locale.getCountry());
                            }
                            return true;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
