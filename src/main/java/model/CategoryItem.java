/*
 * Serializable, so the ActionItem list and its labels travel with it; orderId ties the category to
 * its order.
 */
package model;

import java.io.Serializable;
import java.util.List;

/**
 * A category of the order photo album (pick-up, return, other) and its actions.
 */
public class CategoryItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String orderId;
    public String categoryId;
    public String categoryName;
    public List<ActionItem> actions;
}
