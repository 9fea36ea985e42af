package com.seldanix.sdk.upstream2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class BitmapDownloader {

    /**
     * Downloads and decodes an image; null when the url is not valid or the download fails
     */
    public static Bitmap downloadBitmap(String url) {
        if (!StringUtil.isValidUrl(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            SeldaNixLogger.warn("Downloading image failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
