/*
 * Holds one discovered LED device reachable over TCP: a SocketClient aimed at the device's IP on
 * port 6000, plus details parsed from a discovery reply. The byte-array constructor and setData
 * decode the same reply layout (firmware text, mode, sequence, pixel count, name and MAC). Both
 * also start a new empty timing list, set lighted and clear sending. perTimer records when the
 * object was built or last refreshed by setData. The other fields are plain state that other code
 * reads and writes through the getters and setters.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import com.lorsator.gemstoneLishts_WiFi.bean.Timing;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.vilyever.socketclient.SocketClient;

import java.io.Serializable;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class DeviceSocket implements Serializable {
    private SocketClient socketClient;
    private String device_name ,firmware, device_ip,device_mac;
    private boolean sending,lighted;
    /**
     * device_mode is kept to 0..7 and device_sequence to 0..5 when parsed from non-negative bytes;
     * larger values fall back to 0.
     */
    private int device_mode,device_sequence,device_pixels;
    /**
     * perTimer is set to System.currentTimeMillis() in the constructors and in setData;
     * perReadTimer changes only through its setter.
     */
    private long perTimer,perReadTimer;
    private List<Timing> timings;

    /**
     * Only asks the SocketClient for its state; no connection attempt is made here.
     */
    public boolean connected(){
        return socketClient.isConnected();
    }
    public DeviceSocket(String device_ip,int port){
        // A SocketException from enabling TCP_NODELAY is printed and construction goes on, since
        // socketClient is already assigned by then.
        try{
            socketClient = new SocketClient();
            socketClient.getRunningSocket().setTcpNoDelay(true);
        }catch (SocketException e){
            e.printStackTrace();
        }
        timings = new ArrayList<Timing>();
        perTimer=System.currentTimeMillis();
        this.device_ip=device_ip;
        // The target is port 6000 with a 5000 ms connect timeout; actually connecting is left to
        // the caller.
        socketClient.getAddress().setRemoteIP(device_ip);
        socketClient.getAddress().setRemotePortWithInteger(6000);
        socketClient.getAddress().setConnectionTimeout(5000);

    }
    /**
     * Refreshes this device from a new discovery reply with the byte-array constructor's layout.
     * data needs at least 47 bytes, since the MAC ends at index 46, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void setData(byte[] data){

        perTimer=System.currentTimeMillis();
        sending=false;
        // Bytes 1-4, 5-6 and 7-8 are appended as single characters after the "Application" prefix,
        // joined by dashes; byte 0 is not read.
        firmware= "Application"+(char)data[1]+ (char)data[2]+(char)data[3]+(char)data[4]+"-"+(char)data[5]+(char)data[6]+"-"+(char)data[7]+(char)data[8];
        // Big-endian 16-bit count from bytes 13 and 14, masked so sign bits drop out: 0x01, 0x2C
        // gives 256 + 44 = 300.
        device_pixels=(((data[13]<<8) & 0xFF00) | (data[14] & 0xFF)) & 0xFFFF;
        // Only values above the limit fall back to 0; a byte of 0x80 or more is negative in Java
        // and is kept as it is.
        device_mode=data[11]>7?0:data[11];
        device_sequence=data[12]>5?0:data[12];
        char device_name[]=new char[15];
        for(int i=0;i<15;i++){
            device_name[i]=(char)data[i+15];
        }
        char device_mac[]=new char[17];
        for(int i=0;i<17;i++){
            device_mac[i]=(char)data[i+30];
        }
        // A new list rather than clear(), so a list handed out earlier by getTimings keeps its old
        // entries.
        timings= new ArrayList<Timing>();
        lighted=true;
        this.device_name = String.valueOf(device_name);
        this.device_mac= String.valueOf(device_mac);
        Logger.w("find device-->ip:" + device_ip);
        Logger.w("find device-->device_mode:" + this.device_mode);
        Logger.w("find device-->device_pixls:" + device_pixels);
        Logger.w("find device-->device_sequence:" + device_sequence);
        Logger.w("find device-->firmware:" + firmware);
        Logger.w("find device-->device_name:" + this.device_name);
        Logger.w("find device-->device_mac:" + this.device_mac);
        Logger.w("find device-->PIX "+"13 -14:"+(data[13] & 0xFF)+","+(data[14]& 0xFF));
    }
    /**
     * Builds the socket and parses the reply in one step; the parsing matches setData, so a change
     * to the reply layout has to be made in both places.
     */
    public DeviceSocket(String device_ip,byte[] data){
        try{
            socketClient = new SocketClient();
            socketClient.getRunningSocket().setTcpNoDelay(true);
        }catch (SocketException e){
            e.printStackTrace();
        }
        this.device_ip=device_ip;
        perTimer=System.currentTimeMillis();
        sending=false;
        firmware= "Application"+(char)data[1]+ (char)data[2]+(char)data[3]+(char)data[4]+"-"+(char)data[5]+(char)data[6]+"-"+(char)data[7]+(char)data[8];
        device_pixels=(((data[13]<<8) & 0xFF00) | (data[14] & 0xFF)) & 0xFFFF;
        device_mode=data[11]>7?0:data[11];
        device_sequence=data[12]>5?0:data[12];
        char device_name[]=new char[15];
        for(int i=0;i<15;i++){
            device_name[i]=(char)data[i+15];
        }
        char device_mac[]=new char[17];
        for(int i=0;i<17;i++){
            device_mac[i]=(char)data[i+30];
        }
        timings= new ArrayList<Timing>();
        lighted=true;
        this.device_name = String.valueOf(device_name);
        this.device_mac= String.valueOf(device_mac);
        Logger.w("find device-->ip:" + device_ip);
        Logger.w("find device-->device_mode:" + this.device_mode);
        Logger.w("find device-->device_pixls:" + device_pixels);
        Logger.w("find device-->device_sequence:" + device_sequence);
        Logger.w("find device-->firmware:" + firmware);
        Logger.w("find device-->device_name:" + this.device_name);
        Logger.w("find device-->device_mac:" + this.device_mac);
        Logger.w("find device-->PIX "+"13 -14:"+(data[13] & 0xFF)+","+(data[14]& 0xFF));
        socketClient.getAddress().setRemoteIP(device_ip);
        socketClient.getAddress().setRemotePortWithInteger(6000);
        socketClient.getAddress().setConnectionTimeout(5000);
        socketClient.setCharsetName(null);
    }

    private static String toHexUtil(int num) {
        String hex="";
        switch(num) {
            case 10:
                hex+="A";
                break;
            case 11:
                hex+="B";
                break;
            case 12:
                hex+="C";
                break;
            case 13:
                hex+="D";
                break;
            case 14:
                hex+="E";
                break;
            case 15:
                hex+="F";
                break;
            default:
                hex+=num;
        }
        return hex;
    }


    public void setPerReadTimer(long perReadTimer) {
        this.perReadTimer = perReadTimer;
    }

    public long getPerReadTimer() {
        return perReadTimer;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setPerTimer(long perTimer) {
        this.perTimer = perTimer;
    }

    public long getPerTimer() {
        return perTimer;
    }

    public void setDevice_ip(String device_ip) {
        this.device_ip = device_ip;
    }

    public void setDevice_mode(int device_mode) {
        this.device_mode = device_mode;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setDevice_pixels(int device_pixels) {
        this.device_pixels = device_pixels;
    }

    public void setDevice_sequence(int device_sequence) {
        this.device_sequence = device_sequence;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setSocketClient(SocketClient socketClient) {
        this.socketClient = socketClient;
    }

    public void setTimings(List<Timing> timings) {
        this.timings = timings;
    }

    public int getDevice_mode() {
        return device_mode;
    }

    public int getDevice_pixels() {
        return device_pixels;
    }

    public int getDevice_sequence() {
        return device_sequence;
    }

    /**
     * Returns the live list, not a copy; after setData replaces it, a caller still holding the old
     * reference no longer sees this device's timings.
     */
    public List<Timing> getTimings() {
        return timings;
    }

    /**
     * Exposes the shared client so that other code can drive the connection through it.
     */
    public SocketClient getSocketClient() {
        return socketClient;
    }

    public String getDevice_ip() {
        return device_ip;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setLighted(boolean lighted) {
        this.lighted = lighted;
    }

    public boolean isLighted() {
        return lighted;
    }

    public void setDevice_mac(String device_mac) {
        this.device_mac = device_mac;
    }

    public String getDevice_mac() {
        return device_mac;
    }
}
