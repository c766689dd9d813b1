/*
 * Holds one key record decoded from a server JSON object, plus a thumbnail fetched on demand. Both
 * constructors set mode to UNKNOWN and then call parse. parse reads every field with a default and
 * can be called again to refresh the object. A supplied KeyFileInfo array replaces the server's
 * file count and total size. prepareThumbnail downloads the image bytes from thumbnailUrl into
 * thumbnail, which each parse clears.
 */
package com.lanlazo.paprika.transfer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.util.ThumbnailDownloader;

public class KeyInfo {

    /**
     * Holds only a size; setSize stores size and keeps neither token nor seqCount.
     */
    public static class KeyFileInfo {

        public long size;

        public KeyFileInfo(String token, long size, long seqCount) {
            super();
            setSize(token, size, seqCount);
        }

        public final void setSize(String token, long size, long seqCount) {
            this.size = size;
        }
    }

    public static enum KeyMode {
        UNKNOWN,
        DIRECT,
        UPLOAD,
        HYBRID
    }

    public String key;
    public String summary;
    public String deviceId;
    public long createdTime;
    public boolean uploaded;
    public byte[] thumbnail;
    public String thumbnailUrl;
    public int downloadCount;
    public int downloadLimit;
    public long fileTotalSize;
    public int fileNumber;
    public KeyFileInfo[] fileList;
    public long expiresTime;
    public boolean hasPassword;
    public boolean useStorage;
    public boolean blocked;
    public String error;
    public String link;
    public KeyMode mode;
    public String seedInfo;
    public int publishCount;
    public String feedImageUrl;
    public boolean subscriptionKey;
    public String[] contentTags;

    public KeyInfo(JSONObject obj) {
        super();

        // mode is set to UNKNOWN before parse because parse leaves mode untouched when "mode" is
        // missing or unrecognized.
        this.mode = KeyMode.UNKNOWN;
        parse(obj);
    }

    public KeyInfo(JSONObject obj, KeyFileInfo[] fileList) {
        super();

        this.mode = KeyMode.UNKNOWN;
        parse(obj, fileList);
    }

    public void parse(JSONObject obj) {
        parse(obj, null);
    }

    /**
     * Every field is read with an opt* call, so missing keys fall back to null, 0 or false instead
     * of throwing; the values are then assigned in one pass.
     */
    public void parse(JSONObject obj, KeyFileInfo[] fileList) {
        String keyInfo = obj.optString("key", null);
        String modeInfo = obj.optString("mode", null);
        long createdTimeInfo = obj.optLong("created_time", 0);
        long expiresTimeInfo = obj.optLong("expires_time", 0);
        String deviceInfo = obj.optString("device_id", null);
        String thumbnailUrlInfo = obj.optString("thumbnail_url", null);
        int fileNumberInfo = obj.optInt("file_number", 0);
        long fileTotalSizeInfo = obj.optLong("file_size", 0);
        String summaryInfo = obj.optString("summary", null);
        // Unlike the other fields, uploaded defaults to true when absent.
        boolean uploadedInfo = obj.optBoolean("uploaded", true);
        int downloadCountInfo = obj.optInt("download_count", 0);
        int downloadLimitInfo = obj.optInt("download_limit", 0);
        // These four flags arrive as integers: any nonzero value, such as 1, is true, and an
        // absent key is false.
        boolean subscriptionInfo = obj.optInt("is_subscribed", 0) != 0;
        boolean hasPasswordInfo = obj.optInt("has_password", 0) != 0;
        boolean useStorageInfo = obj.optInt("use_storage", 0) != 0;
        boolean blockedInfo = obj.optInt("is_blocked", 0) != 0;
        String seedInfo = obj.optString("seed_info", null);
        String feedImageUrl = obj.optString("feed_image_url", null);
        int publishCount = obj.optInt("publish_count", 0);
        String linkInfo = obj.optString("link", null);
        JSONArray tagsInfo = obj.optJSONArray("content_tags");
        String errorInfo = obj.optString("error", null);

        key = keyInfo;

        // Re-parsing an object without a recognized mode keeps the mode from the previous parse.
        if ("direct".equals(modeInfo)) this.mode = KeyMode.DIRECT;
        else if ("upload".equals(modeInfo)) this.mode = KeyMode.UPLOAD;
        else if ("hybrid".equals(modeInfo)) this.mode = KeyMode.HYBRID;

        createdTime = createdTimeInfo;
        expiresTime = expiresTimeInfo;
        deviceId = deviceInfo;
        // thumbnail is cleared on every parse, so prepareThumbnail fetches again for the new
        // thumbnailUrl.
        thumbnail = null;
        thumbnailUrl = thumbnailUrlInfo;
        fileNumber = fileNumberInfo;
        fileTotalSize = fileTotalSizeInfo;
        summary = summaryInfo;
        uploaded = uploadedInfo;
        downloadCount = downloadCountInfo;
        downloadLimit = downloadLimitInfo;
        subscriptionKey = subscriptionInfo;
        this.hasPassword = hasPasswordInfo;
        this.useStorage = useStorageInfo;
        this.blocked = blockedInfo;
        this.seedInfo = seedInfo;
        this.feedImageUrl = feedImageUrl;
        this.publishCount = publishCount;
        link = linkInfo;
        error = errorInfo;


        // A supplied list overrides the parsed counts; for example, sizes 100 and 250 give
        // fileTotalSize 350 and fileNumber 2. Without a list, this.fileList keeps whatever it held
        // before.
        if (fileList != null) {
            fileTotalSize = 0;
            for (KeyFileInfo info : fileList) {
                fileTotalSize += info.size;
            }
            fileNumber = fileList.length;
            this.fileList = fileList;
        }

        // Null entries and entries rejected by getString are dropped. contentTags is set only if
        // at least one tag remains, so an empty or all-null array leaves the earlier value in
        // place.
        if (tagsInfo != null && tagsInfo.length() > 0) {
            List<String> tagList = new ArrayList<String>(tagsInfo.length());
            for (int i=0; i<tagsInfo.length(); i++) {
                if (tagsInfo.isNull(i)) continue;
                try {
                    tagList.add(tagsInfo.getString(i));
                } catch (JSONException e) {}
            }
            if (!tagList.isEmpty()) {
                contentTags = tagList.toArray(new String[tagList.size()]);
            }
        }
    }

    public String[] getContentTags() {
        return contentTags;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public int getDownloadLimit() {
        return downloadLimit;
    }

    public String getError() {
        return error;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public String getFeedImageUrl() {
        return feedImageUrl;
    }

    public KeyFileInfo[] getFileList() {
        return fileList;
    }

    public int getFileNumber() {
        return fileNumber;
    }

    public long getFileTotalSize() {
        return fileTotalSize;
    }

    public String getKey() {
        return key;
    }

    public String getLink() {
        return link;
    }

    public KeyMode getMode() {
        return mode;
    }

    public int getPublishCount() {
        return publishCount;
    }

    public String getSeedInfo() {
        return seedInfo;
    }

    public String getSummary() {
        return summary;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean hasPassword() {
        return hasPassword;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isExcessiveDownloadQuota() {
        // Returns true only when the server's error string equals "excessive_download_quota".
        return "excessive_download_quota".equals(error);
    }

    public boolean isSubscriptionKey() {
        return subscriptionKey;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public boolean isUseStorage() {
        return useStorage;
    }

    /**
     * Does nothing when a thumbnail is already held or there is no URL. An IOException, including
     * one from a malformed URL, is swallowed and leaves thumbnail null, so a later call tries
     * again.
     */
    public void prepareThumbnail() {
        if (thumbnail != null || thumbnailUrl == null)
            return;

        try {
            thumbnail = ThumbnailDownloader.downloadBytes(new URL(thumbnailUrl));
        } catch (IOException ignored) {}
    }
}
