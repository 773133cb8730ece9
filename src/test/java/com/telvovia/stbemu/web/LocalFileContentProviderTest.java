/*
 * Robolectric tests that open files through the app's ContentResolver and check what each provider
 * authority is expected to return. The ".string" authority serves string resources by name, and
 * its in-process provider also serves bundled assets for http URIs. ".raw" serves string and raw
 * resources by numeric id, ".localhttp" fetches paths from the chosen profile's URL, and the bare
 * authority reads local files. Each test expects null, not an exception, for an unknown name, id
 * or path. All tests share the GuiStateHolder singleton, so the profile is cleared after each one.
 */
package com.telvovia.stbemu.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;
import com.telvovia.stbemu.gui.GuiStateHolder;
import com.telvovia.stbemu.gui.Profile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalFileContentProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Without this reset, a profile set in one test would stay set in later ones, and the first
     * check in servesPortalFilesFromTheChosenProfile would no longer see an empty state.
     */
    @After
    public void clearProfile() {
        GuiStateHolder.getInstance().setCurrentProfile(null);
    }

    private static String read(ParcelFileDescriptor descriptor) throws IOException {
        // Closing the AutoCloseInputStream also closes the descriptor, so try-with-resources
        // releases both once the text has been decoded as UTF-8.
        try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private ParcelFileDescriptor open(String uri) throws IOException {
        return resolver.openFileDescriptor(Uri.parse(uri), "r");
    }

    @Test
    public void servesAssetsToTheAppItself() throws IOException {
        String expected = new String(Files.readAllBytes(new File("src/main/assets/index.html").toPath()));
        // getLocalContentProvider gives the provider object running in this process, so openFile
        // can be called on it directly with an http URI instead of a content URI.
        try (ContentProviderClient client = resolver.acquireContentProviderClient("com.quantisiptvstb.iptv.string")) {
            ContentProvider provider = client.getLocalContentProvider();

            // Only the path "/index.html" is expected to matter here: it maps to
            // src/main/assets/index.html, while the host and port play no part in the expected
            // text.
            assertEquals(expected, read(provider.openFile(Uri.parse("http://media-portal.example:85/index.html"), "r")));
            assertNull(provider.openFile(Uri.parse("http://media-portal.example:85/missing.html"), "r"));
        }
    }

    @Test
    public void servesStringsByName() throws IOException {
        assertEquals(context.getString(appNameId()), read(open("content://com.quantisiptvstb.iptv.string/app_name")));
        assertNull(open("content://com.quantisiptvstb.iptv.string/no_such"));
    }

    @Test
    public void servesStringsAndRawResourcesByIdWithTheirEnding() throws IOException {
        int id = appNameId();

        // In Java source "\\0" is two characters, a backslash and a zero, and both are expected
        // after the resource text.
        assertEquals(context.getString(id) + "\\0", read(open("content://com.quantisiptvstb.iptv.raw/" + id)));
        int rawId = context.getResources().getIdentifier("loaderror", "raw", "android");
        assertEquals(IOUtils.toString(context.getResources().openRawResource(rawId), StandardCharsets.UTF_8) + "\\0",
                read(open("content://com.quantisiptvstb.iptv.raw/" + rawId)));
        // This authority takes numeric ids only, so a resource name is expected to yield null.
        assertNull(open("content://com.quantisiptvstb.iptv.raw/app_name"));
    }

    @Test
    public void servesPortalFilesFromTheChosenProfile() throws IOException {
        assertNull(open("content://com.quantisiptvstb.iptv.localhttp/portal/index.html"));

        // Port 0 lets the system pick a free port, which is read back when the profile URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/portal/index.html", exchange -> {
            // Echoing the request URI in the body proves the provider forwarded the path
            // "/portal/index.html" unchanged to the profile's host.
            byte[] body = ("page at " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Profile profile = new Profile();
            profile.url = "http://127.0.0.1:" + server.getAddress().getPort();
            GuiStateHolder.getInstance().setCurrentProfile(profile);

            assertEquals("page at /portal/index.html",
                    read(open("content://com.quantisiptvstb.iptv.localhttp/portal/index.html")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void servesLocalFilesReadOnly() throws IOException {
        File file = File.createTempFile("local", ".txt");
        Files.write(file.toPath(), "local bytes".getBytes(StandardCharsets.UTF_8));

        // getAbsolutePath starts with "/", so the whole file path becomes the URI path under the
        // bare authority.
        assertEquals("local bytes", read(open("content://com.quantisiptvstb.iptv" + file.getAbsolutePath())));
        assertNull(open("content://com.quantisiptvstb.iptv" + file.getAbsolutePath() + ".missing"));
    }

    private int appNameId() {
        return context.getResources().getIdentifier("app_name", "string", context.getPackageName());
    }
}
