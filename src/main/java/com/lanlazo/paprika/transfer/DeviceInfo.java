/*
 * Holds one device's profile and identity: profile name, image bytes and image URL, device name
 * and id, OS type and push-id flag. It can be filled field by field, copied from another instance,
 * or parsed from a server JSON object, and parsing can also download the profile image. Every path
 * ends in setAll, and equals compares every field.
 */
package com.lanlazo.paprika.transfer;

import com.lanlazo.paprika.transfer.util.ThumbnailDownloader;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class DeviceInfo {
	public String profileName;
	public byte[] profileImage;
	public String profileImageUrl;
	public String deviceName;
	public String deviceId;
	public String osType;
	public boolean hasPushId;

    public DeviceInfo() {}

	public DeviceInfo(DeviceInfo o) {
		copyFrom(o);
	}

    public DeviceInfo(String profileName, byte[] profileImage, String profileImageUrl, String deviceName, String deviceId, String osType, boolean hasPushId) {
        setAll(profileName, profileImage, profileImageUrl, deviceName, deviceId, osType, hasPushId);
    }

	public DeviceInfo(JSONObject json, boolean loadImage) {
		loadFromJson(json, loadImage);
	}

	/**
	 * Copies references, so the copy and the source share the same profileImage byte array.
	 */
	public void copyFrom(DeviceInfo o) {
        setAll(o.profileName, o.profileImage, o.profileImageUrl, o.deviceName, o.deviceId, o.osType, o.hasPushId);
	}

    public void setAll(String profileName, byte[] profileImage, String profileImageUrl, String deviceName, String deviceId, String osType, boolean hasPushId) {
        this.profileName = profileName;
        this.profileImage = profileImage;
        this.profileImageUrl = profileImageUrl;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.osType = osType;
        this.hasPushId = hasPushId;
    }

	/**
	 * Every field is overwritten. Values absent from the JSON replace earlier ones with null, or
	 * with false for "has_pushid".
	 */
	public void loadFromJson(JSONObject json, boolean loadImage) {
		byte[] byteImage = null;
		String strImageUrl = json.optString("profile_url", null);
		// The download runs only when loadImage is set and "profile_url" exists. A malformed URL
		// is an IOException and is caught the same way, and profileImageUrl keeps the URL even
		// when no bytes are loaded.
		if (loadImage && strImageUrl != null) {
            try {
                URL url = new URL(strImageUrl);
                byteImage = ThumbnailDownloader.downloadBytes(url);
            } catch (IOException e) {
                // the image stays empty when it cannot be loaded
            }
		}
		setAll(json.optString("profile_name", null),
                   byteImage,
                   strImageUrl,
                   json.optString("device_name", null),
                   json.optString("device_id", null),
                   json.optString("os_type", null),
                   json.optBoolean("has_pushid", false));
	}

    @Override
    public boolean equals(Object o) {
        // Image content is compared with Arrays.equals rather than by array identity, and two
        // nulls count as equal in every field.
        return o instanceof DeviceInfo &&
               Objects.equals(profileName, ((DeviceInfo)o).profileName) &&
               Arrays.equals(profileImage, ((DeviceInfo)o).profileImage) &&
               Objects.equals(profileImageUrl, ((DeviceInfo)o).profileImageUrl) &&
               Objects.equals(deviceName, ((DeviceInfo)o).deviceName) &&
               Objects.equals(deviceId, ((DeviceInfo)o).deviceId) &&
               Objects.equals(osType, ((DeviceInfo)o).osType) &&
               hasPushId == ((DeviceInfo)o).hasPushId;
    }

	public String getDeviceId() {
		return deviceId;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getOSType() {
		return osType;
	}
	
	public byte[] getProfileImage() {
		return profileImage;
	}
	
	public String getProfileImageUrl() {
		return profileImageUrl;
	}
	
	public String getProfileName() {
		return profileName;
	}
	
    public boolean hasPushId() {
    	return hasPushId;
    }
}
