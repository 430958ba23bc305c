/*
 * Mutable serializable value for one static colour preset: four channels, a brightness and an id,
 * all ints stored as given with no range check.
 */
package com.lorsator.gemstoneLishts_WiFi.bean;

import java.io.Serializable;

/**
 * A static colour preset. -1 in the colour channels marks an empty preset slot.
 */
public class StaticColor implements Serializable {

    private int id;
    /**
     * The empty-slot mark is -1 in the channels, but a new instance starts every channel at 0, so
     * until it is set it reads as a non-empty preset with all channels 0.
     */
    private int red;
    private int green;
    private int blue;
    private int white;
    private int brightness;

    public StaticColor() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public int getWhite() {
        return white;
    }

    public void setWhite(int white) {
        this.white = white;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * Prints all six fields, so an empty slot shows its -1 channels.
     */
    @Override
    public String toString() {
        return "StaticColor{" +
                "id=" + id +
                ", red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", white=" + white +
                ", brightness=" + brightness +
                '}';
    }
}
