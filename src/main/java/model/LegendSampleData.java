/*
 * A title and image list, where isValid decides whether there is any sample to show.
 */
package model;

import java.io.Serializable;
import java.util.List;

/**
 * Sample pictures showing how a label's photos should look.
 */
public class LegendSampleData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;
    public List<String> imgs;

    public static boolean isValid(LegendSampleData data) {
        // Static, so a null object answers false instead of throwing; valid data needs at least
        // one image.
        return data != null && data.imgs != null && !data.imgs.isEmpty();
    }
}
