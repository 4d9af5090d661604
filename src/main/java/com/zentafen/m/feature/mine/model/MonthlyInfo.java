/*
 * Plain Serializable holder for the monthly card block of the mine header, whose field names match
 * the snake_case keys directly.
 */
package com.zentafen.m.feature.mine.model;

import java.io.Serializable;

public class MonthlyInfo implements Serializable{
    public String title;
    public String sub_title;
    public String icon;
    public String link_title;
    public String link;
}
