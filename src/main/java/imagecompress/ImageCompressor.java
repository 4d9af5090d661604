/*
 * A single stateless instance whose compress opens the source three times. The first pass reads
 * only the bounds, the second decodes with a power-of-two sample size, and the third reads the
 * EXIF rotation. scale then applies the exact size and the rotation in one matrix pass before the
 * JPEG is written to output. Every failure ends in a null result rather than an exception.
 */
package imagecompress;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.calneno.common.util.AppContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shrinks photos before upload: decodes the source (a file path, or a content or file Uri
 * string) scaled down to the options' size, turns it upright by its EXIF orientation, and writes a
 * JPEG.
 */
public final class ImageCompressor {

    private static final ImageCompressor INSTANCE = new ImageCompressor();

    private ImageCompressor() {
    }

    public static ImageCompressor getInstance() {
        return INSTANCE;
    }

    /**
     * @return the written file, or null when the source cannot be read or the file not written
     */
    public File compress(String source, File output, CompressOptions options) {
        // Missing input or output returns null before any file is touched.
        if (source == null || output == null) {
            return null;
        }
        if (options == null) {
            // A null options means the defaults, 1920 px at quality 80.
            options = new CompressOptions();
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass fills only outWidth and outHeight without allocating pixels, so very large
            // photos can be sized cheaply.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = open(source)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, options.maxSize);
            Bitmap bitmap;
            try (InputStream in = open(source)) {
                // A fresh stream is opened because the bounds pass has already used up the first
                // one.
                bitmap = BitmapFactory.decodeStream(in, null, decode);
            }
            if (bitmap == null) {
                // decodeStream returns null for data it cannot decode as an image.
                return null;
            }
            bitmap = scale(bitmap, options.maxSize, rotation(source));
            File parent = output.getParentFile();
            // Missing parent folders are created; if creating them fails, nothing is written and
            // null is returned.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(output)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, out)) {
                    return null;
                }
            }
            return output;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static InputStream open(String source) throws IOException {
        // Content Uris go through the ContentResolver, which may return null; that is turned into
        // an IOException.
        if (source.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
            InputStream in = AppContextHolder.getContext().getContentResolver().openInputStream(Uri.parse(source));
            if (in == null) {
                throw new IOException("cannot open " + source);
            }
            return in;
        }
        if (source.startsWith(ContentResolver.SCHEME_FILE + ":")) {
            // A file Uri string is reduced to its path; any other string is taken as a plain file
            // path.
            return new FileInputStream(Uri.parse(source).getPath());
        }
        return new FileInputStream(source);
    }

    /**
     * The largest power of two that keeps the longer side at or above maxSize.
     */
    static int sampleSize(int width, int height, int maxSize) {
        int longer = Math.max(width, height);
        int sample = 1;
        // The maxSize > 0 guard matters: with zero the condition would always hold and sample
        // would keep doubling. For example, 4000x3000 with maxSize 1920 gives 4000/2 = 2000 >=
        // 1920, so sample becomes 2, and 4000/4 = 1000 stops the loop, which decodes at 2000x1500.
        while (maxSize > 0 && longer / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        return sample;
    }

    private static int rotation(String source) {
        try (InputStream in = open(source)) {
            return new ExifInterface(in).getRotationDegrees();
        } catch (IOException | RuntimeException e) {
            // An unreadable or EXIF-less source counts as already upright.
            return 0;
        }
    }

    private static Bitmap scale(Bitmap bitmap, int maxSize, int degrees) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The factor only shrinks. In the example above, 1920/2000 = 0.96 turns 2000x1500 into
        // 1920x1440, and a bitmap already within the limit keeps factor 1.
        float factor = maxSize > 0 && longer > maxSize ? (float) maxSize / longer : 1f;
        if (factor == 1f && degrees == 0) {
            // With nothing to change, the decoded bitmap is returned as is and no copy is made.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(factor, factor);
        // The scale is applied before the rotation, so the size limit is measured on the unrotated
        // sides; the rotation does not change the longer side.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
