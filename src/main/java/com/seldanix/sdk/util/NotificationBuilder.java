package com.seldanix.sdk.util;

import android.app.Notification;

import com.seldanix.sdk.internal.exceptions.DownloadException;

/**
 * Implementations throw DownloadException when a required image cannot be fetched.
 */
public abstract class NotificationBuilder {
    public abstract Notification build() throws DownloadException;
}
