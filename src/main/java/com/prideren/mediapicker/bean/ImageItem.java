/*
 * Describes one picked image or video and moves it between components as an Android Parcel,
 * through Java serialization, or as a string map for the JavaScript side. Equality and hashing
 * rest on the case-insensitive path plus the add time. The map methods write the keys "type" and
 * "createDate", the names the Gson annotations give mimeType and addTime. The video variant also
 * rounds the duration to seconds and asks the configured image loader for a first-frame picture.
 */
package com.prideren.mediapicker.bean;

import android.app.Activity;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.prideren.mediapicker.MediaPicker;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 图片数据集类
 *
 */
public class ImageItem implements Serializable, Parcelable {

    public String name; //图片的名字
    public String path; //图片的路径
    public long size; //图片的大小
    public int width; //图片的宽度
    public int height; //图片的高度
    @SerializedName(value = "type")
    public String mimeType; //图片的类型
    @SerializedName(value = "createDate")
    public long addTime; //图片被添加的时间
    public boolean isVideo; //是否为视频
    public long duration; //视频时长（毫秒）
    public Uri uri; //图片/视频uri

    //图片的路径和创建时间相同就认为是同一张图片
    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageItem) {
            ImageItem other = (ImageItem) o;
            // Path compares ignoring case, so "/a/B.jpg" and "/A/b.jpg" with the same add time
            // count as one item.
            return this.path.equalsIgnoreCase(other.path) && this.addTime == other.addTime;
        } else {
            return super.equals(o);
        }

    }

    @Override
    public int hashCode() {
        // Lowercasing the path keeps the hash in line with the case-insensitive equals; the add
        // time's high and low 32 bits are XORed into one int, the same folding Long.hashCode uses.
        return 31 * (path == null ? 0 : path.toLowerCase().hashCode()) + (int) (addTime ^ (addTime >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order, so adding or reordering a field means changing both.
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeLong(this.size);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.mimeType);
        dest.writeLong(this.addTime);
        // The boolean is written as an int, 1 for true, and read back by comparing with 1.
        dest.writeInt(this.isVideo ? 1 : 0);
        dest.writeLong(this.duration);
        dest.writeParcelable(this.uri, flags);
    }

    public ImageItem() {
    }

    protected ImageItem(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
        this.size = in.readLong();
        this.width = in.readInt();
        this.height = in.readInt();
        this.mimeType = in.readString();
        this.addTime = in.readLong();
        this.isVideo = in.readInt() == 1;
        this.duration = in.readLong();
        this.uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return new ImageItem(source);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };

    public HashMap<String, String> toImageHashmap() {

        HashMap<String, String> item = new HashMap<>();

        item.put("name", this.name);
        item.put("width", this.width + "");
        item.put("height", this.height + "");
        item.put("createDate", this.addTime + "");
        item.put("type", this.mimeType);
        item.put("size", this.size + "");
        item.put("path", this.path);
        item.put("uri", this.uri.toString());

        return item;
    }

    public HashMap<String, String> toVideoHashmap(Activity activity) {

        HashMap<String, String> item = new HashMap<>();

        item.put("name", this.name);
        item.put("width", this.width + "");
        item.put("height", this.height + "");
        item.put("createDate", this.addTime + "");
        item.put("type", this.mimeType);
        item.put("size", this.size + "");
        // Rounds milliseconds up to whole seconds with a one-second floor: 999 gives 1, 2000 gives
        // 2, 2001 gives 3.
        long duration = this.duration / 1000;
        if (duration == 0)
            duration = 1;
        else if (this.duration % 1000 > 0)
            duration = duration + 1;
        item.put("duration", duration + "");
        item.put("path", this.path);
        item.put("uri", this.uri.toString());
        // The first-frame path comes from whatever ImageLoader is set on the MediaPicker
        // singleton, given the activity and this item's uri.
        String firstFramePath = MediaPicker.getInstance().getImageLoader().getVideoFirstFrameImagePath(activity, this.uri);
        item.put("firstFramePath", firstFramePath);

        return item;
    }
}
