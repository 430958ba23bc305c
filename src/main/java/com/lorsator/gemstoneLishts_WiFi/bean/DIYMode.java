/*
 * Mutable serializable record of one DIY sequence: an id, a name, a step count and nine fixed
 * slots of a colour and two timings, each reached through its own getter and setter. The slot
 * fields are separate rather than an array, so code that walks the steps has to pick gtN, htN and
 * colorN by number. Nothing ties step to the slots: values in slots past step are still held and
 * returned.
 */
package com.lorsator.gemstoneLishts_WiFi.bean;

import java.io.Serializable;

/**
 * A DIY sequence of up to nine steps; each step N has a colour (colorN) and two timings (gtN,
 * htN). Only used by DIYModeDB.
 */
public class DIYMode implements Serializable {

    private int id;
    /**
     * Number of steps; it is not clamped to the 1 to 9 slot range and not checked against which
     * slots are filled.
     */
    private int step;
    /**
     * Step 1's two timings, stored as plain ints with no unit or range fixed in this class.
     */
    private int gt1;
    private int ht1;
    /**
     * Step 1's colour as a single int; how channels are packed into it is not defined in this
     * class.
     */
    private int color1;
    private int gt2;
    private int ht2;
    private int color2;
    private int gt3;
    private int ht3;
    private int color3;
    private int gt4;
    private int ht4;
    private int color4;
    private int gt5;
    private int ht5;
    private int color5;
    private int gt6;
    private int ht6;
    private int color6;
    private int gt7;
    private int ht7;
    private int color7;
    private int gt8;
    private int ht8;
    private int color8;
    /**
     * Ninth and last slot; there is no tenth set of fields, so a sequence longer than nine steps
     * cannot be held.
     */
    private int gt9;
    private int ht9;
    private int color9;
    private String name;

    /**
     * All 27 slot fields, step and id start at 0 and name starts null, so an unfilled slot reads
     * back as zeros.
     */
    public DIYMode() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Each slot getter and setter returns or stores its field as is; the same pattern repeats for
     * slots 2 to 9.
     */
    public int getGt1() {
        return gt1;
    }

    public void setGt1(int gt1) {
        this.gt1 = gt1;
    }

    public int getHt1() {
        return ht1;
    }

    public void setHt1(int ht1) {
        this.ht1 = ht1;
    }

    public int getColor1() {
        return color1;
    }

    public void setColor1(int color1) {
        this.color1 = color1;
    }

    public int getGt2() {
        return gt2;
    }

    public void setGt2(int gt2) {
        this.gt2 = gt2;
    }

    public int getHt2() {
        return ht2;
    }

    public void setHt2(int ht2) {
        this.ht2 = ht2;
    }

    public int getColor2() {
        return color2;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    public int getGt3() {
        return gt3;
    }

    public void setGt3(int gt3) {
        this.gt3 = gt3;
    }

    public int getHt3() {
        return ht3;
    }

    public void setHt3(int ht3) {
        this.ht3 = ht3;
    }

    public int getColor3() {
        return color3;
    }

    public void setColor3(int color3) {
        this.color3 = color3;
    }

    public int getGt4() {
        return gt4;
    }

    public void setGt4(int gt4) {
        this.gt4 = gt4;
    }

    public int getHt4() {
        return ht4;
    }

    public void setHt4(int ht4) {
        this.ht4 = ht4;
    }

    public int getColor4() {
        return color4;
    }

    public void setColor4(int color4) {
        this.color4 = color4;
    }

    public int getGt5() {
        return gt5;
    }

    public void setGt5(int gt5) {
        this.gt5 = gt5;
    }

    public int getHt5() {
        return ht5;
    }

    public void setHt5(int ht5) {
        this.ht5 = ht5;
    }

    public int getColor5() {
        return color5;
    }

    public void setColor5(int color5) {
        this.color5 = color5;
    }

    public int getGt6() {
        return gt6;
    }

    public void setGt6(int gt6) {
        this.gt6 = gt6;
    }

    public int getHt6() {
        return ht6;
    }

    public void setHt6(int ht6) {
        this.ht6 = ht6;
    }

    public int getColor6() {
        return color6;
    }

    public void setColor6(int color6) {
        this.color6 = color6;
    }

    public int getGt7() {
        return gt7;
    }

    public void setGt7(int gt7) {
        this.gt7 = gt7;
    }

    public int getHt7() {
        return ht7;
    }

    public void setHt7(int ht7) {
        this.ht7 = ht7;
    }

    public int getColor7() {
        return color7;
    }

    public void setColor7(int color7) {
        this.color7 = color7;
    }

    public int getGt8() {
        return gt8;
    }

    public void setGt8(int gt8) {
        this.gt8 = gt8;
    }

    public int getHt8() {
        return ht8;
    }

    public void setHt8(int ht8) {
        this.ht8 = ht8;
    }

    public int getColor8() {
        return color8;
    }

    public void setColor8(int color8) {
        this.color8 = color8;
    }

    public int getGt9() {
        return gt9;
    }

    public void setGt9(int gt9) {
        this.gt9 = gt9;
    }

    public int getHt9() {
        return ht9;
    }

    public void setHt9(int ht9) {
        this.ht9 = ht9;
    }

    public int getColor9() {
        return color9;
    }

    public void setColor9(int color9) {
        this.color9 = color9;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Prints only id, step and name; the nine slots are left out, so two sequences with different
     * colours can print the same text.
     */
    @Override
    public String toString() {
        return "DIYMode{" +
                "id=" + id +
                ", step=" + step +
                ", name='" + name + '\'' +
                '}';
    }
}
