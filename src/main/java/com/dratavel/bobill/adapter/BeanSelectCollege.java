/*
 * Holds one selectable college entry: the college value, the label text and a selection flag, each
 * read and written through plain getters and setters.
 */
package com.dratavel.bobill.adapter;

public class BeanSelectCollege {
    private String college;
    private String label;
    private boolean isSelected;

    public BeanSelectCollege(){}

    /**
     * Stores all three values as given; the no-argument constructor leaves both strings null and
     * the flag false.
     */
    public BeanSelectCollege(String college, String label, boolean isSelected) {
        this.college = college;
        this.label = label;
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getCollege() {
        return college;
    }

    public void setCollege(String college) {
        this.college = college;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
