/*
 * Mutable serializable record of one saved mode with id, background colour, mode, direction, name
 * and effect string; the setters store values as given, and nothing parses the effect text.
 */
package com.lorsator.gemstoneLishts_WiFi.bean;

import java.io.Serializable;

/**
 * A saved mode: background colour, mode, direction, name and effect string. Only used by ModeDB.
 */
public class Mode implements Serializable {

    private int id;
    /**
     * Background colour as one int; how it is packed is not defined here.
     */
    private int bcolor;
    private int mode;
    private int direction;
    private String name;
    /**
     * Unlike CustomizeMode, which starts effect as an empty string, this effect starts null on a
     * new instance.
     */
    private String effect;

    public Mode() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBcolor() {
        return bcolor;
    }

    public void setBcolor(int bcolor) {
        this.bcolor = bcolor;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    /**
     * Prints all six fields, effect text included.
     */
    @Override
    public String toString() {
        return "Mode{" +
                "id=" + id +
                ", bcolor=" + bcolor +
                ", mode=" + mode +
                ", direction=" + direction +
                ", name='" + name + '\'' +
                ", effect='" + effect + '\'' +
                '}';
    }
}
