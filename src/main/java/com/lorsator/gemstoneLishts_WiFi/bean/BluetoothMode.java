/*
 * Plain serializable holder for one remembered Bluetooth device; each field has only a getter and
 * setter pair, and nothing checks or converts the values.
 */
package com.lorsator.gemstoneLishts_WiFi.bean;

import java.io.Serializable;

/**
 * A remembered Bluetooth device: its name, MAC address and two passwords. Stored by
 * BluetoothModeDB.
 */
public class BluetoothMode implements Serializable {

    /**
     * Record key; stays 0 on a new instance until it is set.
     */
    private int id;
    private String name;
    private String address;
    private String password1;
    private String password2;

    /**
     * Leaves id at 0 and every string field null.
     */
    public BluetoothMode() {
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPassword1() {
        return password1;
    }

    public void setPassword1(String password1) {
        this.password1 = password1;
    }

    public String getPassword2() {
        return password2;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    /**
     * Prints id, name and address only; both passwords are left out of the text.
     */
    @Override
    public String toString() {
        return "BluetoothMode{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
