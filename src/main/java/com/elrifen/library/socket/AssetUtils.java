package com.elrifen.library.socket;

import com.elrifen.library.context.AlfredInitializer;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the library's assets and gives the cache directory.
 */
public class AssetUtils {

    public static String getCacheDirPath() {
        // Needs AlfredInitializer to hold a context before the first call.
        return AlfredInitializer.getInstance().context.getCacheDir().getPath();
    }

    /**
     * Copies the asset to destPath; a missing asset or a failed write leaves nothing behind to use.
     */
    public static void copyAssets(String assetName, String destPath) {
        try (InputStream in = AlfredInitializer.getInstance().context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // Any exception, a missing asset included, is swallowed. The partial file is deleted
            // so no truncated copy remains.
            new java.io.File(destPath).delete();
        }
    }

    /**
     * The JSON asset read into the class; null when it is missing or does not parse.
     */
    public static <T> T fromAssetJson(Class<T> cls, String assetName) {
        // Read as UTF-8 whatever the platform default. An empty asset also gives null from Gson.
        try (Reader reader = new InputStreamReader(AlfredInitializer.getInstance().context.getAssets().open(assetName), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, cls);
        } catch (Exception e) {
            return null;
        }
    }
}
