/*
 * Tests two helpers. Util.hasImageExtension decides from a Uri's path whether it names an image
 * file. Log writes a debug file on external storage only while Log.debug is on. Each test starts
 * from reset statics and the test external-storage root.
 */
package com.ixvinor.util;

import static org.junit.Assert.*;

import android.net.Uri;

import com.ixvinor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private File ext;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        ext = TestSupport.ext();
    }

    @Test
    public void imageExtensionsDecideWhatCountsAsAnImage() throws Exception {
        // Turkish case rules map 'I' to a dotless 'ı', so upper-case extensions such as "GIF" must
        // still match under this locale.
        Locale.setDefault(new Locale("tr", "TR"));
        // The last name has a space and a '#', which must survive both Uri forms below.
        for (String name : new String[] {"a.jpg", "b.JPEG", "c.png", "d.Bmp", "e.GIF", "f g#1.jpg"}) {
            assertTrue(name, Util.hasImageExtension(Uri.fromFile(new File(ext, name))));
            // toURI gives the percent-encoded form of the path, unlike Uri.fromFile.
            assertTrue(name, Util.hasImageExtension(Uri.parse(new File(ext, name).toURI().toString())));
        }
        // A directory whose name ends in an image extension must not count as an image.
        File folder = new File(ext, "x.png");
        assertTrue(folder.mkdirs());
        assertFalse(Util.hasImageExtension(Uri.parse(folder.toURI().toString())));
        // Covers a Uri with no path, a wrong extension, an image extension followed by another
        // extension, a bare "png" name with no dot, and an empty string.
        for (String uri : new String[] {"file://null", "file:///sdcard/a.txt", "file:///sdcard/a.png.txt", "file:///sdcard/png", ""}) {
            assertFalse(uri, Util.hasImageExtension(Uri.parse(uri)));
        }
        assertFalse(Util.hasImageExtension(null));
    }

    @Test
    public void debugFileIsWrittenOnlyWhileDebugIsOn() throws Exception {
        File log = new File(ext, "WWPro-debug.txt");
        assertEquals(log.getAbsolutePath(), Log.getDebugFilePath());
        assertEquals(Uri.fromFile(log), Log.getDebugFileUri());
        // With debug off, neither s nor e creates the file, and deleting the absent file reports
        // false.
        Log.s("Tag", "off");
        Log.e("Tag", "error", new RuntimeException());
        assertFalse(Log.debugFileExist());
        assertFalse(Log.deleteDebugLog());

        Log.debug = true;
        // While debug is on, s writes "tag : message" lines. An exception follows its message on
        // the next line, and an int argument is written as a "[line n]" prefix.
        Log.s("Tag", Log.getDeviceDetails("1.0"));
        Log.s("Tag", "failed", new IllegalStateException("boom"));
        Log.s("Tag", "counted", 42);
        // Only s output is expected in the file; the check below shows this i call and the calls
        // made with debug off write nothing.
        Log.i("Tag", "info");
        Log.debug = false;
        Log.s("Tag", "after");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("+++++ VENDOR +++++ Tag : 1.0\nManufacturer : "));
        assertTrue(text.contains("Tag : failed\njava.lang.IllegalStateException: boom"));
        assertTrue(text.contains("Tag : [line 42] counted"));
        assertFalse(text.contains("info") || text.contains("after") || text.contains("off"));
        // Delete reports true only once the file exists.
        assertTrue(Log.deleteDebugLog());
        assertFalse(Log.debugFileExist());
    }
}
