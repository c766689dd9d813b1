/*
 * Posts a feed entry to feed/post/create, with the FeedType choosing the payload. Simple sends the
 * key, message and tags from the second constructor. Any other type serializes the FeedInfo from
 * the first constructor into message, link, user, tags, thumbnail and expiry fields. Failures
 * surface as the IOException or JSONException from the request.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateFeedTask extends AuthBaseTask {
    /**
     * runApi tests only for Simple, so None takes the FeedInfo branch.
     */
    public enum FeedType {
        None,
        Simple,
    }

    public String key = null;
    public String message = null;
    public ArrayList<String> tags = null;
    public FeedType feedType;
    public FeedInfo feedInfo = null;

    /**
     * Leaves key, message and tags null; runApi reads those fields only in the Simple branch.
     */
    public CreateFeedTask(Context context, FeedType feedType, FeedInfo feedInfo) {
        super(context);

        this.feedType = feedType;
        this.feedInfo = feedInfo;
    }

    /**
     * Leaves feedInfo null, but runApi dereferences feedInfo for every type other than Simple, so
     * this constructor has to be paired with FeedType.Simple.
     */
    public CreateFeedTask(Context context, FeedType feedType, String key, String message, ArrayList<String> tags) {
        super(context);

        this.feedType = feedType;
        this.key = key;
        this.message = message;
        this.tags = tags;
    }

    @Override
    public void runApi() throws IOException, JSONException {
        try {
            URL u = new URL(serverUrl, "feed/post/create");
            JSONObject params = new JSONObject();
            if (feedType == FeedType.Simple) {
                params.put("key", key);
                params.put("message", message);
                JSONArray jsonArrayTags = new JSONArray();
                // A null tags list still sends an empty "tags" array rather than leaving the field
                // out.
                if (tags != null) {
                    for (String tag : tags) {
                        jsonArrayTags.put(tag);
                    }
                }

                params.put("tags", jsonArrayTags);
            } else {
                params.put("message", feedInfo.getFeedMessage());
                JSONObject jsonLinks = new JSONObject();
                JSONArray jsonArrayLinks = new JSONArray();
                // Only one link object is built, so "links" is always a one-element array;
                // getLinkThumbnail is never sent.
                jsonLinks.put("url", feedInfo.getLinkUrl());
                jsonLinks.put("file_count", feedInfo.getLinkFileCount());
                jsonLinks.put("file_size", feedInfo.getLinkFileSize());
                jsonLinks.put("summary", feedInfo.getLinkSummary());
                jsonArrayLinks.put(jsonLinks);
                params.put("links", jsonArrayLinks);

                JSONObject jsonUser = new JSONObject();
                jsonUser.put("login_name", feedInfo.getLoginName());
                jsonUser.put("profile_name", feedInfo.getProfileName());
                jsonUser.put("profile_url", feedInfo.getProfileImage());

                params.put("user", jsonUser);

                JSONArray jsonArrayTags = new JSONArray();
                // Unlike the Simple branch, there is no null check here, so getFeedTags must
                // return a list.
                for (String tag : feedInfo.getFeedTags()) {
                    jsonArrayTags.put(tag);
                }
                params.put("tags", jsonArrayTags);
                params.put("thumbnail", feedInfo.getFeedThumbnail());
                params.put("expires_time", feedInfo.getExpiresTime());
            }

            connection.requestWithOptions(u, params, new RequestParam[0]);
        } catch (IOException e) {
            int http_code = connection.responseCode;
            throw e;
        }
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_create_feed";
    }

    public interface FeedInfo {
        String getFeedMessage();
        @NonNull String getProfileName();
        @NonNull String getProfileImage();
        @NonNull String getLoginName();
        @NonNull String getLinkUrl();
        int getLinkFileCount();
        long getLinkFileSize();
        @NonNull String getLinkSummary();
        String getLinkThumbnail();
        String getFeedThumbnail();
        ArrayList<String> getFeedTags();
        long getExpiresTime();
    }
}
