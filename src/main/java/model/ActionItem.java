/*
 * A Serializable holder whose identity is the pair of categoryId and actionId. Names, cover and
 * labels never affect equals or hashCode, so an item with edited labels still matches its older
 * copy.
 */
package model;

import java.io.Serializable;
import java.util.List;

/**
 * One action of an order photo category (e.g. "验车照片"), with the labels whose photos it holds.
 * Passed to the upload screen as a Serializable extra; two items are the same action when their
 * category and action ids match.
 */
public class ActionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String categoryId;
    public String categoryName;
    public String actionId;
    public String actionName;
    public String coverUrl;
    public List<LabelData> labels;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ActionItem)) {
            return false;
        }
        ActionItem other = (ActionItem) o;
        // Two items whose ids are both null count as equal.
        return eq(categoryId, other.categoryId) && eq(actionId, other.actionId);
    }

    @Override
    public int hashCode() {
        int h = categoryId == null ? 0 : categoryId.hashCode();
        // Hashes the same two fields that equals compares, with null as 0, so equal items always
        // hash alike.
        return 31 * h + (actionId == null ? 0 : actionId.hashCode());
    }

    private static boolean eq(String a, String b) {
        // A null-safe comparison: null matches only null.
        return a == null ? b == null : a.equals(b);
    }
}
