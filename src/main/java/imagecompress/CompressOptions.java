/*
 * Mutable defaults of 1920 px and quality 80; a maxSize of zero or less turns scaling off.
 */
package imagecompress;

/**
 * How ImageCompressor shrinks a photo: the longer side is scaled down to at most maxSize pixels and
 * the result is written as JPEG at the given quality.
 */
public class CompressOptions {

    public int maxSize = 1920;
    public int quality = 80;
}
