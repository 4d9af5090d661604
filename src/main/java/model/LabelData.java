/*
 * A Serializable holder of one label's ids, names, sample and photos. The same fields serve as an
 * event once eventId is set, and getMaxCount turns an unset limit into the default.
 */
package model;

import java.io.Serializable;
import java.util.List;

/**
 * One label of an action (e.g. "左前方") and its photos. Also used as the event the label view
 * model publishes: eventId 1 for picked photos, 2 for photos removed in the viewer.
 */
public class LabelData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used when the server gives no maximum.
     */
    public static final int DEFAULT_MAX_COUNT = 9;

    public String labelName;
    public int eventId;
    public String categoryId;
    public String categoryName;
    public String actionId;
    public String actionName;
    public String labelId;
    public String section;
    public int maxCount;
    public LegendSampleData sample;
    public List<PhotoData> photos;

    public int getMaxCount() {
        // Zero or a negative value counts as unset: a maxCount of 0 or -1 gives 9, while 5 gives
        // 5.
        return maxCount > 0 ? maxCount : DEFAULT_MAX_COUNT;
    }
}
