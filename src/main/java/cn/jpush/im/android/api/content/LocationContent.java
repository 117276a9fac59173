/*
 * Location content holding latitude, longitude, a scale and an address. The values are set once by
 * the public constructor, or by deserialization through the package-private one.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

public class LocationContent extends MessageContent {
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("scale")
    private int scale;
    /**
     * The address is read from and written to the JSON key "label".
     */
    @SerializedName("label")
    private String address;

    /**
     * Package-private, for use within the package or by reflection when deserializing.
     */
    LocationContent() {
        super(ContentType.location);
    }

    public LocationContent(double latitude, double longitude, int scale, String address) {
        super(ContentType.location);
        this.latitude = latitude;
        this.longitude = longitude;
        this.scale = scale;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getScale() {
        return scale;
    }

    public String getAddress() {
        return address;
    }
}
