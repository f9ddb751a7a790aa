/*
 * Holds three unlabelled strings as one record, stored in constructor argument order.
 */
package com.valdavo.jiofidashboard;

public class DeviceRecord {

    String first;
    String second;
    String third;

    public DeviceRecord(String first, String second, String third){
        this.first = first;
        this.second = second;
        this.third = third;

    }
}
