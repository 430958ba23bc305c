package com.lorsator.gemstoneLishts_WiFi.bean;

import java.io.Serializable;

/**
 * A named per-pixel colour list ("dynamic colour"). colors holds one "r,g,b,w[,brightness]&"
 * group per pixel; a brightness field also applies to the groups after it that have none.
 * status is only the selection state of a list row and is not stored.
 */
public class ColorListMode implements Serializable {

    private int id;
    private String name;
    /**
     * For example, "255,0,0,0,80&0,255,0,0&" is two pixels, both at brightness 80, since the
     * second group has no brightness of its own.
     */
    private String colors;
    /**
     * Starts false, so every row begins unselected.
     */
    private boolean status;

    public ColorListMode() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColors() {
        return colors;
    }

    public void setColors(String colors) {
        this.colors = colors;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "ColorListMode{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", colors='" + colors + '\'' +
                ", status=" + status +
                '}';
    }
}
