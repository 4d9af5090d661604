/*
 * A plain holder that is not Serializable, unlike the items it lists; categories stays null until
 * filled.
 */
package model;

import java.util.List;

/**
 * The album page of one order: titles and the categories of action cells.
 */
public class OrderHome {

    public String title;
    public String subTitle;
    public String subTitleDesc;
    public List<CategoryItem> categories;
}
