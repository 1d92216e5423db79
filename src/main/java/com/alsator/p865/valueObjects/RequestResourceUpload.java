package com.alsator.p865.valueObjects;

import java.io.File;

/**
 * Uploads the file at the upload path (sent as Base64 "data" with its "extension"); answered by a
 * jalredor.valueObjects.FTResponseResource.
 */
public class RequestResourceUpload extends RequestBase {

    public File getUploadPath() {
        return _uploadPath;
    }
    public void setUploadPath(File uploadPath) {
        _uploadPath = uploadPath;
    }

    public void setData(String data) {
        setProperty("data", data);
    }

    public void setExtension(String extension) {
        setProperty("extension", extension);
    }

    private File _uploadPath;
}
