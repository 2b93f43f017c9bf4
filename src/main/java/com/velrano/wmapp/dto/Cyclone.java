/*
 * Holds one cyclone record as public fields: a status flag plus nine strings taken by position, so
 * fewer than nine arguments throws ArrayIndexOutOfBoundsException.
 */
package com.velrano.wmapp.dto;

public class Cyclone {

    public Boolean status;
    public String type,name, speed, latitude, longitude, wind, gusts, date, time;

    public Cyclone(Boolean status, String ... data) {
        this.status = status;
        this.type = data[0];
        this.name = data[1];

        this.speed = data[2];
        this.latitude = data[3];
        this.longitude = data[4];

        this.wind = data[5];
        this.gusts = data[6];
        this.date = data[7];
        this.time = data[8];

    }
}
