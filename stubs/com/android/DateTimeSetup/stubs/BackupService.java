/*
 * Every IBackupManager call but setBackupEnabled throws UnsupportedOperationException here, while
 * the system's backup service answers them.
 */
package com.android.DateTimeSetup.stubs;

import android.app.backup.IBackupManager;
import android.provider.Settings;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the system's backup service: an IBackupManager that answers
 * setBackupEnabled(boolean) alone and keeps the value where the system does, Settings.Secure
 * "backup_enabled".
 */
public final class BackupService {

    /** Registers the service as "backup" in Robolectric's ServiceManager. */
    public static void register() {
        IBackupManager backup = (IBackupManager) Proxy.newProxyInstance(IBackupManager.class.getClassLoader(),
                new Class<?>[] {IBackupManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("setBackupEnabled")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                            "backup_enabled", (Boolean) args[0] ? 1 : 0);
                    return null;
                });
        ShadowServiceManager.addBinderService("backup", IBackupManager.class, backup);
    }
}
