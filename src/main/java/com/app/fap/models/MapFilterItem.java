/*
 * Plain holder for one map filter entry: an integer filter id, an integer for the icon, a label
 * and a count, each with a getter and setter.
 */
package com.app.fap.models;

public class MapFilterItem {

    int filterId;
    int drawableIcon;
    String label;
    long count;

    public MapFilterItem() {
    }

    public MapFilterItem(int filterId, int drawableIcon, String label, long count) {
        this.filterId = filterId;
        this.drawableIcon = drawableIcon;
        this.label = label;
        this.count = count;
    }

    /**
     * Leaves count at its default of 0 until setCount is called.
     */
    public MapFilterItem(int filterId, int drawableIcon, String label) {
        this.filterId = filterId;
        this.drawableIcon = drawableIcon;
        this.label = label;
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public int getDrawableIcon() {
        return drawableIcon;
    }

    public void setDrawableIcon(int drawableIcon) {
        this.drawableIcon = drawableIcon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
