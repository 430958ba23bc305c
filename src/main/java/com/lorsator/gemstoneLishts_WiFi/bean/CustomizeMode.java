package com.lorsator.gemstoneLishts_WiFi.bean;

import java.io.Serializable;

/**
 * A customised effect: a base colour, mode, direction, speed, brightness and state, plus a list
 * of effect colours. effect holds "r,g,b,w&" groups, or "Undefined" when no colours are set; it
 * starts out empty (never null) so that groups can be appended with setEffectString.
 * speed, brightness, state and efLength travel only with timings and are not stored by
 * CustomizeModeDB.
 */
public class CustomizeMode implements Serializable {

    private int id;
    private int red;
    private int green;
    private int blue;
    private int white;
    private int bcolor;
    private int mode;
    private int direction;
    private int speed;
    private int brightness;
    /**
     * 3 on, 2 off.
     */
    private int state;
    /**
     * Number of effect groups announced by the device, used while a timing is being read.
     */
    private int efLength;
    private String name;
    /**
     * Starting at "" lets setEffectString append without a null check; setEffect(null) can still
     * undo that.
     */
    private String effect = "";

    public CustomizeMode() {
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

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getEfLength() {
        return efLength;
    }

    /**
     * Only recorded here; nothing in this class compares it with the number of groups in effect.
     */
    public void setEfLength(int efLength) {
        this.efLength = efLength;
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
     * Appends one effect group, e.g. "255,0,0,0&", to effect. A null effect counts as empty.
     */
    public void setEffectString(String effectString) {
        // Needed after setEffect(null); without it the result would begin with the text "null".
        if (effect == null) {
            effect = "";
        }
        // A null group is skipped, not appended as the text "null".
        if (effectString != null) {
            // For example, "255,0,0,0&" plus "0,0,255,0&" gives "255,0,0,0&0,0,255,0&". Nothing is
            // removed first, so appending to "Undefined" keeps that word in front.
            effect = effect + effectString;
        }
    }

    @Override
    public String toString() {
        return "CustomizeMode{" +
                "id=" + id +
                ", red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", white=" + white +
                ", bcolor=" + bcolor +
                ", mode=" + mode +
                ", direction=" + direction +
                ", speed=" + speed +
                ", brightness=" + brightness +
                ", state=" + state +
                ", efLength=" + efLength +
                ", name='" + name + '\'' +
                ", effect='" + effect + '\'' +
                '}';
    }
}
