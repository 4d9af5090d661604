package units;

/**
 * Each implementation picks the unit and rounding, e.g. MegabyteConverter truncates.
 */
public interface SizeConverter {
    /**
     * Converts bytes to desired size unit.
     *
     * @param bytes size in bytes to convert
     * @return converted size
     */
    long convert(long bytes);
}
