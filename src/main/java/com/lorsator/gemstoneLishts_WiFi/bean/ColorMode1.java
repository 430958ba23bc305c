/*
 * Mutable serializable value for one pixel range: a colour string, begin and end indices, a
 * brightness, a selection flag and an id; nothing ties begin to end or checks the colour text.
 */
package com.lorsator.gemstoneLishts_WiFi.bean;

import java.io.Serializable;

/**
 * A coloured pixel range (begin..end) with a brightness. Only used by ColorModeDB1.
 */
public class ColorMode1 implements Serializable {

    private int id;
    /**
     * Held as free text; its format is neither checked nor parsed here.
     */
    private String color;
    /**
     * begin and end are stored as given; a begin greater than end is not rejected.
     */
    private int begin;
    private int end;
    private int brightness;
    /**
     * Starts false on a new instance.
     */
    private boolean selected;

    public ColorMode1() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Prints all six fields, the selected flag included.
     */
    @Override
    public String toString() {
        return "ColorMode1{" +
                "id=" + id +
                ", color='" + color + '\'' +
                ", begin=" + begin +
                ", end=" + end +
                ", brightness=" + brightness +
                ", selected=" + selected +
                '}';
    }
}
