/*
 * Holds the six integer settings of a preset timer action as plain fields with getters and
 * setters. Timing's frame constructor fills one from bytes 15 to 20 of a type 2 frame and stores
 * it as that timer's model.
 */
package com.lorsator.gemstoneLishts_WiFi.bean;

import java.io.Serializable;

/**
 * A preset (system) mode used as a timing action: mode, effect, direction, speed, lightness and
 * state.
 */
public class SystemModel implements Serializable {

    /**
     * Values read from a frame are unsigned bytes, 0 to 255, but the setters accept any int
     * unchecked.
     */
    private int mode;
    private int effect;
    private int dir;
    private int speed;
    private int lightness;
    private int state;

    public SystemModel() {
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getEffect() {
        return effect;
    }

    public void setEffect(int effect) {
        this.effect = effect;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getLightness() {
        return lightness;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Timing.toString embeds this text when this object is the timer's model.
        return "SystemModel{" +
                "mode=" + mode +
                ", effect=" + effect +
                ", dir=" + dir +
                ", speed=" + speed +
                ", lightness=" + lightness +
                ", state=" + state +
                '}';
    }
}
