/*
 * Three display strings with no behavior, all null until set.
 */
package model;

/**
 * The header row of the album list.
 */
public class HeaderItem {

    public String title;
    public String subTitle;
    public String desc;
}
