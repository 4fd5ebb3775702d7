/*
 * Carries one media attachment between Android components as a Parcelable: its jid, file path,
 * MIME type, display name and the Message it came from. CREATOR and the Parcel constructor rebuild
 * what writeToParcel wrote, field by field in the same order.
 */
package com.albeto.messenger.ui.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.albeto.messenger.entities.Message;

public class FileMedia implements Parcelable {


    /**
     * Package-private so the adapters in this package read them directly; name is the only public
     * field.
     */
    String jid, path, mime;
    Message message;
    public String name;

    /**
     * Bundle.getParcelableArrayList calls CREATOR, and through it the Parcel constructor, to
     * rebuild each element of the list.
     */
    public static final Creator<FileMedia> CREATOR = new Creator<FileMedia>() {
        @Override
        public FileMedia createFromParcel(Parcel in) {
            return new FileMedia(in);
        }

        @Override
        public FileMedia[] newArray(int size) {
            return new FileMedia[size];
        }
    };

    public FileMedia(String jid, String mime, String name, String path, Message message) {
        this.jid = jid;
        this.mime = mime;
        this.name = name;
        this.path = path;
        this.message = message;
    }


    /**
     * Reads fields in the exact order writeToParcel writes them: name, path, mime, message, jid.
     * Changing one order without the other shifts every later field.
     */
    protected FileMedia(Parcel in) {
        name = in.readString();
        path = in.readString();
        mime = in.readString();
        // Message's class loader is needed to find the concrete Parcelable class of the nested
        // message when it is read back.
        message = in.readParcelable(Message.class.getClassLoader());
        jid = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(path);
        parcel.writeString(mime);
        parcel.writeParcelable(message, i);
        parcel.writeString(jid);

    }

    @Override
    public String toString() {
        return "FileMedia{" +
                "jid='" + jid + '\'' +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", mime='" + mime + '\'' +
                ", message='" + message + '\'' +
                '}';
    }


}
