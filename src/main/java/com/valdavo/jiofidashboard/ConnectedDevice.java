/*
 * Holds one connected device's name, IP, MAC and two extra strings; the constructor takes name,
 * ip, mac in that order.
 */
package com.valdavo.jiofidashboard;

public class ConnectedDevice {
    String mac;
    String ip;
    String name;
    String extraFirst;
    String extraSecond;

    public ConnectedDevice(String name, String ip, String mac,String extraFirst,String extraSecond){
        this.name = name;
        this.ip = ip;
        this.mac = mac;
        this.extraFirst = extraFirst;
        this.extraSecond = extraSecond;
    }
}
