package com.alsator.p865.valueObjects;

import java.io.File;

/**
 * Downloads a stored file by hash and extension to the download path. The answer is a plain
 * FTResponse, status 0 when the file was written.
 */
public class RequestResource extends RequestBase {

    public String getHashWithExtension() {
        return getPropertyString("hashWithExtension");
    }
    public void setHashWithExtension(String hashWithExtension) {
        setProperty("hashWithExtension", hashWithExtension);
    }

    public File getDownloadPath() {
        return _downloadPath;
    }
    public void setDownloadPath(File downloadPath) {
        _downloadPath = downloadPath;
    }

    private File _downloadPath;
}
