/*
 * Serves read-only file descriptors for several sources, picked in openFile by the URI's leading
 * text: assets under a media-portal prefix, string resources looked up by name, raw or string
 * resources looked up by numeric id, files fetched from a URL built on the current profile's base
 * address, and otherwise a plain local path. Each non-local source is handed as a stream to
 * copyToTempDescriptor, which spools it to a temp file and opens that file. Failures are logged or
 * printed and yield null, not an exception.
 */
package com.telvovia.stbemu.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

import com.telvovia.stbemu.exceptions.ConfigException;
import com.telvovia.stbemu.util.log.AppLogger;
import com.telvovia.stbemu.gui.GuiStateHolder;

/**
 * Serves assets, string and raw resources, files fetched from the portal and
 * local files through file descriptors.
 */
public class LocalFileContentProvider extends ContentProvider {
    /**
     * A single logger, tagged with the simple class name, shared by all instances.
     */
    protected static final AppLogger logger = AppLogger.getLogger(LocalFileContentProvider.class.getSimpleName());

    /**
     * Prefixes are tested in order, so the first one that matches wins. The mode argument is never
     * read, and every branch returns a read-only descriptor or null.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        logger.debug("fetching: " + uri);

        // Only the local-file branch uses this path alone; the prefix tests need the whole URI
        // string.
        String file = uri.getPath();
        String urlToMatch = uri.toString();

        if (urlToMatch.startsWith("http://media-portal.example:85")) {
            Context context = getContext();
            // Removing the prefix together with its trailing slash leaves the asset-relative path,
            // e.g. prefix plus img/logo.png opens asset img/logo.png.
            String mediaFileUrl = urlToMatch.replace("http://media-portal.example:85/", "");
            logger.debug("Opening asset:" + mediaFileUrl);

            InputStream assetStream = null;
            ParcelFileDescriptor descriptor = null;
            try {
                assetStream = context.getResources().getAssets().open(mediaFileUrl);
                // The temp-file prefix is the portal host and port with the scheme removed.
                descriptor = copyToTempDescriptor(assetStream,
                        "http://media-portal.example:85".replace("http://", ""));
            } catch (MalformedURLException e) {
                logger.error(e.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (assetStream != null) assetStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return descriptor;
        } else if (urlToMatch.startsWith("content://com.quantisiptvstb.iptv.string")) {
            Context context = getContext();
            ParcelFileDescriptor descriptor = null;
            try {
                // The text after the prefix is a resource name. getIdentifier returns 0 when this
                // package has no string of that name, and getString(0) then throws
                // Resources.NotFoundException, which the general catch turns into a null result.
                int stringIntId = context.getResources().getIdentifier(
                        urlToMatch.replace("content://com.quantisiptvstb.iptv.string/", ""), "string", context.getPackageName());
                logger.debug("Opening RAW string: " + stringIntId + " -> " +
                        urlToMatch.replace("content://com.quantisiptvstb.iptv.string/", ""));
                String text = context.getResources().getString(stringIntId);

                // getBytes uses the platform default charset, so the bytes served follow that
                // encoding.
                InputStream stream = new ByteArrayInputStream(text.getBytes());
                descriptor = copyToTempDescriptor(stream, "content://com.quantisiptvstb.iptv.string".replace
                        ("content://", ""));
            } catch (MalformedURLException | FileNotFoundException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                logger.error("Invalid ID in resource: " + urlToMatch);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return descriptor;
        } else if (urlToMatch.startsWith("content://com.quantisiptvstb.iptv.raw")) {
            Context context = getContext();
            InputStream stream = null;
            ParcelFileDescriptor descriptor = null;
            try {
                // Here the text after the prefix must be a decimal resource id, e.g. a trailing 42
                // gives id 42. Non-numeric text throws NumberFormatException, and the branch
                // returns null.
                int resourceId = Integer.parseInt(urlToMatch.replace("content://com.quantisiptvstb.iptv.raw/", ""));
                String resourceName = context.getResources().getResourceEntryName(resourceId);
                logger.debug("Opening RAW resource: " + resourceId + " -> " + resourceName);

                String textCharsetFixer = "\\0";
                // Resources of type raw are read as UTF-8 text and any other type as a string
                // resource. The contents of textCharsetFixer are appended in both cases before
                // encoding.
                String text = ("raw".equals(context.getResources().getResourceTypeName(resourceId))
                        ? IOUtils.toString(context.getResources().openRawResource(resourceId), "UTF-8")
                        : context.getResources().getString(resourceId)) + textCharsetFixer;
                stream = new ByteArrayInputStream(text.getBytes());
                descriptor = copyToTempDescriptor(stream, "content://com.quantisiptvstb.iptv.raw".replace
                        ("content://", ""));
            } catch (IOException | NumberFormatException | Resources.NotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return descriptor;
        } else if (urlToMatch.startsWith("content://com.quantisiptvstb.iptv.localhttp")) {
            try {
                // Plain concatenation, so a base url ending in a slash followed by a path such as
                // /js/app.js produces a double slash.
                String filePath = GuiStateHolder.getInstance().getCurrentProfile().url + uri.getPath();

                logger.debug("filePath: " + filePath);
                URL myFileUrl;
                try {
                    myFileUrl = new URL(filePath);
                    InputStream input = null;

                    ParcelFileDescriptor descriptor = null;
                    try {
                        // The whole response body is copied to the temp file before the method
                        // returns, so the call blocks for the full download.
                        URLConnection connection = myFileUrl.openConnection();
                        input = new BufferedInputStream(connection.getInputStream());
                        descriptor = copyToTempDescriptor(input,
                                "content://com.quantisiptvstb.iptv.localhttp".replace("content://", ""));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (input != null) input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return descriptor;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } catch (ConfigException e) {
                e.printStackTrace();
            }
        } else {
            // A URI that matches none of the prefixes is treated as a path on the device and
            // opened directly, without copying.
            File localFile = new File(file);
            logger.debug("Opening local file:" + localFile.toString());

            ParcelFileDescriptor descriptor = null;
            try {
                descriptor = ParcelFileDescriptor.open(localFile,
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException e) {
                logger.error(e.toString());
            }
            return descriptor;
        }
        return null;
    }

    /**
     * Copies the stream into a new temp file and opens that file read-only.
     * Both streams are closed afterwards; returns null if anything fails.
     */
    public ParcelFileDescriptor copyToTempDescriptor(InputStream input, String prefix)
            throws MalformedURLException, FileNotFoundException {
        ParcelFileDescriptor descriptor = null;
        OutputStream out = null;
        try {
            logger.debug("prefix: " + prefix);
            // createTempFile needs a prefix of at least three characters. With a null suffix it
            // names the file with .tmp in the default temp directory.
            File temp = File.createTempFile(prefix, null);

            out = new FileOutputStream(temp);
            IOUtils.copy(input, out);
            descriptor = ParcelFileDescriptor.open(temp,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            // Deleting only removes the directory entry. The descriptor opened just before can
            // still read the data on Android's Linux file system, and the storage is freed once
            // that descriptor is closed.
            temp.delete();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The caller's stream is closed here even on success, so callers cannot reuse it
                // afterwards.
                if (input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return descriptor;
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up. Returning true reports that the provider loaded.
        return true;
    }

    /**
     * Each operation other than openFile is refused with UnsupportedOperationException, so file
     * descriptors are the only way to read from this provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(
                "delete Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException(
                "getType Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(
                "insert Not supported by this provider");
    }

    /**
     * Querying is refused too, so no cursor-based access exists alongside openFile.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where,
                        String[] whereArgs, String sortOrder) {
        throw new UnsupportedOperationException(
                "query Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        throw new UnsupportedOperationException(
                "update Not supported by this provider");
    }
}
