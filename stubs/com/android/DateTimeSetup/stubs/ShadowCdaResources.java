/*
 * resolveRefs is ignored and the text trimmed; Resources instead turns the name into a string
 * identifier and reads that resource.
 */
package com.android.DateTimeSetup.stubs;

import android.content.res.Resources;
import android.util.TypedValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;

/**
 * Stand-in for the device's CDA (carrier data), which the firmware serves as resources named
 * "@FIHCDA@key": here the text of the file key in the folder named by the system property
 * cda.dir (by default stubs/cda), as a string value. Every other name is not found.
 */
@Implements(Resources.class)
public class ShadowCdaResources extends ShadowResources {
    private static final String PREFIX = "@FIHCDA@";

    /** The CDA folder: the system property cda.dir, by default stubs/cda. */
    static String folder() {
        return System.getProperty("cda.dir", "stubs/cda");
    }

    @Implementation
    protected void getValue(String name, TypedValue outValue, boolean resolveRefs) {
        if (name.startsWith(PREFIX)) {
            File file = new File(folder(), name.substring(PREFIX.length()));
            try {
                outValue.string = Files.readString(file.toPath()).trim();
                outValue.type = TypedValue.TYPE_STRING;
                return;
            } catch (IOException e) {
                // not in the CDA
            }
        }
        throw new Resources.NotFoundException("String resource name " + name);
    }
}
