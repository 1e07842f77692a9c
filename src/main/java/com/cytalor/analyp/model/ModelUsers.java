/*
 * Mutable record of public user fields with no behavior, written and read directly by callers.
 */
package com.cytalor.analyp.model;

public class ModelUsers {

    public String profile_pic_url;
    public String fullname;
    public String username;
    public int id;
    public String userid;
    public String type;
    public String viewercount;

}
