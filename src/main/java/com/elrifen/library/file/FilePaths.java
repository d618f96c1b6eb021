package com.elrifen.library.file;

import com.elrifen.library.context.AlfredInitializer;

/**
 * 文件路径
 */
public class FilePaths {

    /**
     * The app's files directory, which always exists.
     */
    public static String getRootPath() {
        // Needs AlfredInitializer to hold a context, so call this only after initialization.
        return AlfredInitializer.getInstance().context.getFilesDir().getPath();
    }
}
