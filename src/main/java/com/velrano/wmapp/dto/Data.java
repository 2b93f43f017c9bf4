/*
 * Holds one row of six strings assigned in argument order; fewer than six throws
 * ArrayIndexOutOfBoundsException.
 */
package com.velrano.wmapp.dto;

public class Data {

    public String time, temp, humidity, wind, rain, area;

    public Data(String ... data) {
        this.time = data[0];
        this.temp = data[1];
        this.humidity = data[2];
        this.wind = data[3];
        this.rain = data[4];
        this.area = data[5];
    }
}
