package com.albeto.messenger.protocol.media;

/**
 * An avatar image on its way to the server (XEP-0084): the image bytes in Base64, their SHA-1 (the
 * item id and local file name), size and dimensions.
 */
public class ImageFile {

    public String mimeType;
    public int width;
    public int height;
    public long size;
    public String sha1sum;
    public String image;

    public String getFilename() {
        return sha1sum;
    }
}
