/*
 * Wraps one androidx ExifInterface, which is replaced by each read, and copies its date and GPS
 * tags into public string fields on parse(). A read by path or by stream is enough for parse.
 * Writing needs load(Uri), which keeps a read-write file descriptor open until the next
 * setAttribute or the next read. Every read first closes a descriptor left by an earlier load, so
 * at most one is held at a time.
 */
package exif;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import com.calneno.common.util.AppContextHolder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF of a photo (by file path or content Uri) and, after load(Uri), writes tags back.
 * parse() fills the public fields; the GPS fields keep EXIF's degree/minute/second rational text
 * (e.g. "23/1,8/1,5212/100") with its N/S or E/W reference.
 */
public class ExifReader {

    public String dateTimeOriginal;
    public String dateTime;
    public String latitude;
    public String latitudeRef;
    public String longitude;
    public String longitudeRef;

    private ExifInterface exif;
    private ParcelFileDescriptor writableDescriptor;

    public void readFromPath(String path) throws IOException {
        // A path read carries no descriptor, so any earlier load is closed and setAttribute will
        // refuse until load is called again.
        closeWritable();
        exif = new ExifInterface(path);
    }

    public void readFromUri(Uri uri) throws IOException {
        closeWritable();
        try (InputStream in = AppContextHolder.getContext().getContentResolver().openInputStream(uri)) {
            // ContentResolver.openInputStream can return null, for example when the provider has
            // nothing to give; that becomes an IOException here.
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            // The stream is closed when the try block ends, which is safe because this constructor
            // reads the metadata from it.
            exif = new ExifInterface(in);
        }
    }

    /**
     * Opens the picture for reading and writing, so setAttribute can save into it.
     */
    public void load(Uri uri) throws IOException {
        closeWritable();
        // The "rw" mode is needed so saveAttributes can write back through the same descriptor.
        ParcelFileDescriptor pfd = AppContextHolder.getContext().getContentResolver().openFileDescriptor(uri, "rw");
        if (pfd == null) {
            throw new IOException("cannot open " + uri);
        }
        // Kept open after this method returns, because the later save writes through it.
        writableDescriptor = pfd;
        exif = new ExifInterface(pfd.getFileDescriptor());
    }

    /**
     * Copies the time and GPS tags of the last read into the fields; a tag that is absent leaves
     * its field null.
     */
    public void parse() {
        if (exif == null) {
            // Calling parse before any read does nothing, and the fields keep whatever they held.
            return;
        }
        dateTimeOriginal = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
        latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        latitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        longitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
    }

    /**
     * Sets one tag and saves it into the picture opened with load(Uri) (JPEG only).
     */
    public void setAttribute(String tag, String value) throws IOException {
        // A path or stream read leaves writableDescriptor null, so only a load(Uri) allows a save.
        if (exif == null || writableDescriptor == null) {
            throw new IOException("load(Uri) first");
        }
        exif.setAttribute(tag, value);
        try {
            exif.saveAttributes();
        } finally {
            // The descriptor is closed after every save, whether it succeeded or failed, so a
            // second setAttribute throws until load(Uri) is called again.
            closeWritable();
        }
    }

    private void closeWritable() {
        if (writableDescriptor != null) {
            try {
                writableDescriptor.close();
            } catch (IOException ignored) {
            }
            // Cleared even when close failed, so a later call does not try to close it a second
            // time.
            writableDescriptor = null;
        }
    }
}
