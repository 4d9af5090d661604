/*
 * ORMLite entity for table pcd, the province, city and district areas. Each field maps to the
 * same-named column, and rowid is the id column. Rows are built either through the no-arg
 * constructor and setters or through the full constructor.
 */
package com.zentafen.m.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @Description 省份 城市 地区 数据模型
 */
@DatabaseTable(tableName = "pcd")
public class PCD {

    @DatabaseField(columnName = "rowid", id = true)
    private int rowid;
    @DatabaseField(columnName = "areaID")
    private int areaID;
    @DatabaseField(columnName = "areaName")
    private String areaName;
    @DatabaseField(columnName = "parentID")
    private int parentID;
    @DatabaseField(columnName = "areaLevel")
    private int areaLevel;

    /**
     * ORMLite needs a no-arg constructor to create an object before filling in column values.
     */
    public PCD(){

    }

    /**
     * Sets every column at once.
     */
    public PCD(int rowid, int areaID, String areaName, int parentID, int areaLevel) {
        this.rowid = rowid;
        this.areaID = areaID;
        this.areaName = areaName;
        this.parentID = parentID;
        this.areaLevel = areaLevel;
    }

    public void setRowid(int rowid) {
        this.rowid = rowid;
    }

    public void setAreaID(int areaID) {
        this.areaID = areaID;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public void setParentID(int parentID) {
        this.parentID = parentID;
    }

    public void setAreaLevel(int areaLevel) {
        this.areaLevel = areaLevel;
    }

    public int getRowid() {
        return rowid;
    }

    public int getAreaID() {
        return areaID;
    }

    public String getAreaName() {
        return areaName;
    }

    public int getParentID() {
        return parentID;
    }

    public int getAreaLevel() {
        return areaLevel;
    }

    /**
     * Quotes rowid although it is an int; e.g. PCD{rowid='3', areaID=7, areaName='X', parentID=2,
     * areaLevel=1}.
     */
    @Override
    public String toString() {
        return "PCD{" +
                "rowid='" + rowid + '\'' +
                ", areaID=" + areaID +
                ", areaName='" + areaName + '\'' +
                ", parentID=" + parentID +
                ", areaLevel=" + areaLevel +
                '}';
    }
}
