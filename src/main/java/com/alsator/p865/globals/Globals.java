package com.alsator.p865.globals;

import android.content.Context;

import com.alsator.p865.MainActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * App-wide settings (backend address, message key, LinkedIn registration, upload size) and file
 * helpers.
 */
public class Globals {

    //region "Backend"
    /** The backend's base URL, ending with "/". The system property "p865.backend" overrides it. */
    public static String interfaceSchemeWithSubdomain() {
        return System.getProperty("p865.backend", "http://127.0.0.1:8865/");
    }

    /** The AES key of the messages exchanged with the backend. */
    public static String interfaceEncryptionKey() {
        return "p865-interface-key";
    }
    //endregion "Backend"

    //region "LinkedIn"
    /** The redirect address the sign-in page returns to; it's caught before it is loaded. */
    public static String linkedInFallbackURL() {
        return "https://www.linkedin.com/p865/callback";
    }

    public static String linkedInClientId() {
        return "p865-client";
    }

    public static String linkedInClientSecret() {
        return "p865-secret";
    }

    public static String[] linkedInPermissions() {
        return new String[] { "r_basicprofile", "r_emailaddress" };
    }

    public static String[] linkedInProfileFields() {
        return new String[] { "email-address", "picture-url", "public-profile-url" };
    }
    //endregion "LinkedIn"

    //region "Files"
    /** The longer side of an uploaded image, in pixels. */
    public static int maxImageUploadPixelSize() {
        return 1600;
    }

    public static File directoryFiles() {
        return MainActivity.getSharedActivity().getFilesDir();
    }

    public static File directoryCache() {
        return MainActivity.getSharedActivity().getCacheDir();
    }

    /** Copies a file; returns false if it can't. */
    public static boolean copy(File source, File destination) {
        try {
            FileUtils.copyFile(source, destination);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the bundled asset named like the file (its name without directories) to the file.
     * Returns false when there is no such asset or it can't be written.
     */
    public static boolean copyAssetToFile(File file, Context context) {
        try (InputStream stream = context.getAssets().open(file.getName())) {
            FileUtils.copyInputStreamToFile(stream, file);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    //endregion "Files"
}
