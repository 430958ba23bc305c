/*
 * Mutable serializable record of one controller configuration with id, model, pixel count, colour
 * order, output interface, name and password; the setters store values as given, and nothing here
 * acts on the RGBW meaning of models 5 and 6.
 */
package com.lorsator.gemstoneLishts_WiFi.bean;

import java.io.Serializable;

/**
 * The controller configuration kept in ConfigModelTable: IC model index (5 and 6 are RGBW),
 * pixel count, colour-order index and output interface, plus the device name and password.
 */
public class ConfigModel implements Serializable {

    private int id;
    private int model;
    /**
     * Pixel count as an int; no bound or sign check is made.
     */
    private int pixel;
    private int rgb;
    private int outputInterface;
    private String name;
    private String password;

    /**
     * Leaves every int at 0, so model, rgb and outputInterface all start at index 0, while name
     * and password start null.
     */
    public ConfigModel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getPixel() {
        return pixel;
    }

    public void setPixel(int pixel) {
        this.pixel = pixel;
    }

    public int getRgb() {
        return rgb;
    }

    public void setRgb(int rgb) {
        this.rgb = rgb;
    }

    public int getOutputInterface() {
        return outputInterface;
    }

    public void setOutputInterface(int outputInterface) {
        this.outputInterface = outputInterface;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Prints all seven fields in declaration order.
     */
    @Override
    public String toString() {
        return "ConfigModel{" +
                "id=" + id +
                ", model=" + model +
                ", pixel=" + pixel +
                ", rgb=" + rgb +
                ", outputInterface=" + outputInterface +
                ", name='" + name + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}
