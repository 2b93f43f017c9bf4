/*
 * Holds one feed entry as ten public strings filled by position from the arguments; the call must
 * pass at least ten values or the constructor throws ArrayIndexOutOfBoundsException.
 */
package com.velrano.wmapp.dto;

public class Feed {

    public String idFacebookDb, nameFacebookDb, descriptionDb, idFirebaseDb, latitudeDb, longitudeDb, statusDb, imagePathDb, provinceDb, lang;

    public Feed(String ... data) {
        this.idFacebookDb = data[0];
        this.nameFacebookDb = data[1];
        this.descriptionDb = data[2];
        this.idFirebaseDb = data[3];
        this.latitudeDb = data[4];
        this.longitudeDb = data[5];
        this.statusDb = data[6];
        this.imagePathDb = data[7];
        this.provinceDb = data[8];
        this.lang = data[9];
    }
}
