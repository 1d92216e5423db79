/*
 * Reads and writes a resource's hash, extension and pixel size as entries in the message's
 * property map. The pixel getters use getPropertyInteger, so a Double read back from JSON becomes
 * an int, and a missing or non-numeric entry reads as 0.
 */
package jalredor.valueObjects;

import jalredor.FTResponse;

/**
 * A stored file on the server: its hash (the file name without extension), extension and pixel
 * size for images.
 */
public class FTResponseResource extends FTResponse
{
    public String getHash() {
        return getPropertyString("hash");
    }
    public void setHash(String hash) {
        setProperty("hash", hash);
    }

    public String getExtension() {
        return getPropertyString("extension");
    }
    public void setExtension(String extension) {
        setProperty("extension", extension);
    }

    public int getPixelWidth() {
        Integer value = getPropertyInteger("pixelWidth");
        return value != null ? value : 0;
    }
    public void setPixelWidth(int pixelWidth) {
        setProperty("pixelWidth", pixelWidth);
    }

    public int getPixelHeight() {
        Integer value = getPropertyInteger("pixelHeight");
        return value != null ? value : 0;
    }
    public void setPixelHeight(int pixelHeight) {
        setProperty("pixelHeight", pixelHeight);
    }
}
