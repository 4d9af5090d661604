/*
 * Tests ZipUtils on a real directory tree in a temporary folder. zip stores entries under the
 * source folder's own name, and both unZipBuffered and unZip rebuild that tree under the target.
 * The runner is configured with a plain Application, so none of the app's own start-up code runs.
 * The second test builds an archive by hand, with one entry whose name climbs above the target,
 * and checks that unZip writes only the other entry.
 */
package com.zentafen.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipThenUnzipKeepsTreeUnderFolderName() throws Exception {
        File src = tmp.newFolder("pages");
        new File(src, "img").mkdirs();
        Files.write(new File(src, "img/a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        new File(src, "empty").mkdirs();
        // The archive sits beside the source folder, not inside it, so it is not zipped into
        // itself.
        File zip = new File(tmp.getRoot(), "out.zip");

        ZipUtils.zip(src.getPath(), zip.getPath());
        // The source holds one file and one empty folder, and each pair of listing flags is
        // expected to match exactly one entry.
        assertEquals(1, ZipUtils.listZipEntries(zip.getPath(), false, true).size());
        assertEquals(1, ZipUtils.listZipEntries(zip.getPath(), true, false).size());

        File dest = tmp.newFolder("dest");
        // Output lands under dest/pages because the entry names start with the source folder's
        // name.
        ZipUtils.unZipBuffered(zip.getPath(), dest.getPath());
        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "pages/img/a.txt").toPath()), StandardCharsets.UTF_8));
        // An empty folder survives only as a directory entry, so this shows that zip writes such
        // entries and that unzip recreates them.
        assertTrue(new File(dest, "pages/empty").isDirectory());

        File plain = tmp.newFolder("plain");
        ZipUtils.unZip(zip.getPath(), plain.getPath());
        assertEquals("hello", new String(Files.readAllBytes(new File(plain, "pages/img/a.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void unzipSkipsEntriesLeavingTheTarget() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // ZipOutputStream stores the name as given, '..' included, so this entry would resolve
            // to the temporary root if it were written as named.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
            out.closeEntry();
            out.putNextEntry(new ZipEntry("inside.txt"));
            out.write(2);
            out.closeEntry();
        }
        File dest = tmp.newFolder("d");
        ZipUtils.unZip(zip.getPath(), dest.getPath());
        assertTrue(new File(dest, "inside.txt").isFile());
        // dest is tmp/d, so the climbing entry would land at tmp/outside.txt. Its absence,
        // together with inside.txt's presence, shows that unZip skips that one entry and still
        // extracts the rest.
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
    }
}
