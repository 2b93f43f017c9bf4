/*
 * Holds four strings taken in order from the first four arguments.
 */
package com.velrano.wmapp.dto;

public class Summary {

    public String time, rr, temp, rh;

    public Summary(String ... data) {
        this.time = data[0];
        this.rr = data[1];
        this.temp = data[2];
        this.rh = data[3];
    }
}
