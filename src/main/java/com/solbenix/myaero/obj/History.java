/*
 * Holds one status-history entry; an empty status reads as a dash, and a 'T' between date and time
 * becomes a space.
 */
package com.solbenix.myaero.obj;

public class History {

    String Status, Comment, Date;

    public History(String status, String comment, String date) {
        this.Status = status;
        this.Comment = comment;

        this.Date = date;
    }

    public String getStatus() {
        return (Status.length() != 0 ? Status : "-");
    }

    public String getDate() {
        return Date.replace("T", " ");
    }
}
