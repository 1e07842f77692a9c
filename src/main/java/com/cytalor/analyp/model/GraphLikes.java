/*
 * Parcelable record with four string fields: username, profile picture, full name and user id.
 * Only the username has a getter and setter. Instances can only be created from a Parcel through
 * CREATOR, since the sole constructor is private.
 */
package com.cytalor.analyp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GraphLikes implements Parcelable {
    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    private final String profile_picture;
    private final String full_name;
    private final String user_id;

    /**
     * Reads fields in the exact order writeToParcel writes them: username, picture, full name,
     * then id. Changing either order would put values into the wrong fields.
     */
    private GraphLikes(Parcel in) {
        this.username = in.readString();
        this.profile_picture = in.readString();
        this.full_name = in.readString();
        this.user_id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeString(this.profile_picture);
        dest.writeString(this.full_name);
        dest.writeString(this.user_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild single objects and to size arrays when
     * unparceling.
     */
    public static final Creator<GraphLikes> CREATOR = new Creator<GraphLikes>() {
        public GraphLikes createFromParcel(Parcel in) {
            return new GraphLikes(in);
        }

        public GraphLikes[] newArray(int size) {
            return new GraphLikes[size];
        }
    };

}
