/*
 * Holds one feed post as four text fields and a list of file strings. Each getter returns its
 * field as stored and each setter replaces it with no checks, so null or empty values pass through
 * unchanged.
 */
package com.velrano.wmapp.Model;

import java.util.List;

/**
 * One post of the page feed. Gson stores and restores its fields for the cached feed.
 */
public class FeedModel {

    private String time;
    private String message;
    private String type;
    private String link;
    /**
     * Kept by reference: a caller that later changes the list it passed in, or the list it got
     * back, changes this post's list too.
     */
    private List<String> fileList;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public List<String> getFileList() {
        return fileList;
    }

    public void setFileList(List<String> fileList) {
        this.fileList = fileList;
    }
}
