/*
 * Tests pushing keys to another device, plus the nearby, friend and feed tasks. Extra devices are
 * fresh tokens put through UpdateDeviceTask. listener builds a PushListenerTask for a given device
 * aimed at the test server's push URL. With subscribe true it is started in the background and
 * awaited for realtime events; with false it runs once and picks up pushes that are already
 * waiting.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class PushAndNearbyTest extends TransferTestBase {

    private AuthTokenValue otherDevice() throws InterruptedException {
        AuthTokenValue b = new AuthTokenValue();
        // The fresh token goes through UpdateDeviceTask before use; its device id becomes the
        // target for pushes and searches.
        ok(as(b, new UpdateDeviceTask(context)));
        return b;
    }

    private PushListenerTask listener(AuthTokenValue device, boolean subscribe) {
        PushListenerTask task = as(device, new PushListenerTask(context, subscribe));
        // Points the listener at the test server's push endpoint.
        task.setOption(PushListenerTask.Option.PUSH_SERVER, server.pushUrl());
        return task;
    }

    @Test
    public void pushedKeyReachesTheListeningDeviceWhichQueriesAndAccepts() throws Exception {
        AuthTokenValue b = otherDevice();
        PushListenerTask listening = listener(b, true);
        Run events = start(listening);
        String key = upload(UploadTask.Mode.UPLOAD, file("p.txt", "pushed"));
        PushKeyTask push = new PushKeyTask(context, key, b.getDeviceId(), "per te", null);
        ok(push);
        // The realtime notification carries the pushed key.
        assertEquals(key, awaitValue(events, PushListenerTask.DetailedState.NOTIFICATION_RECEIVE_KEY_REALTIME));
        // The background listener is stopped before the other device queries the push.
        listening.cancel();

        QueryPushKeyTask query = as(b, new QueryPushKeyTask(context, key));
        ok(query);
        QueryPushKeyTask.KeyInfo info = (QueryPushKeyTask.KeyInfo) query.getValue(QueryPushKeyTask.Value.KEY_INFO);
        // The query returns the comment sent with the push and the sender's device id.
        assertEquals("per te", info.getComment());
        assertEquals(AuthBaseTask.sharedTokenValue.getDeviceId(), info.getDeviceId());
        ok(as(b, new ReplyPushKeyTask(context, key, true)));
    }

    @Test
    public void pushToAnUnknownDeviceFails() throws Exception {
        String key = upload(UploadTask.Mode.UPLOAD, file("p.txt", "pushed"));
        // "nodevice" is not registered, so the push fails with ERROR_SEND_KEY_FAILED.
        assertEquals(PushKeyTask.DetailedState.ERROR_SEND_KEY_FAILED, run(new PushKeyTask(context, key, "nodevice", "x", null)).error());
    }

    @Test
    public void pendingPushesAreFetchedWithoutSubscribing() throws Exception {
        AuthTokenValue b = otherDevice();
        String key = upload(UploadTask.Mode.UPLOAD, file("p.txt", "pushed"));
        ok(new PushKeyTask(context, key, b.getDeviceId(), null, null));
        Run got = ok(listener(b, false));
        // A push sent while nobody was listening reaches a non-subscribing listener as
        // NOTIFICATION_RECEIVE_KEY.
        assertEquals(key, got.values.get(PushListenerTask.DetailedState.NOTIFICATION_RECEIVE_KEY));
    }

    @Test
    public void publishSearchCloseFriendAndFeed() throws Exception {
        PublishNearbyTask publish = new PublishNearbyTask(context);
        ok(publish);
        // Publishing reports a timeout of 600.
        assertEquals(600L, publish.getValue(PublishNearbyTask.Value.TIMEOUT));
        AuthTokenValue b = otherDevice();
        String a = AuthBaseTask.sharedTokenValue.getDeviceId();
        SearchNearbyTask search = as(b, new SearchNearbyTask(context, new String[]{a}, true));
        ok(search);
        assertEquals(a, ((DeviceInfo[]) search.getValue(SearchNearbyTask.Value.DETECTED_DEVICES))[0].getDeviceId());
        ok(new CloseNearbyTask(context));
        SearchNearbyTask again = as(b, new SearchNearbyTask(context, null, true));
        ok(again);
        // After CloseNearbyTask, the same search finds no device.
        assertEquals(0, ((DeviceInfo[]) again.getValue(SearchNearbyTask.Value.DETECTED_DEVICES)).length);

        AuthTokenValue c = otherDevice();
        server.phones.put(c.getDeviceId(), "+39061234");
        server.phones.put(b.getDeviceId(), "+39069999");
        // Friends are looked up by device id (a plus an unknown id) and by phone number; the
        // unknown id matches nothing.
        QueryFriendTask friends = as(b, new QueryFriendTask(context, new String[]{a, "unknown"}, new String[]{"+39061234"}, true));
        ok(friends);
        DeviceInfo[] found = (DeviceInfo[]) friends.getValue(QueryFriendTask.Value.DEVICE_LIST);
        assertEquals(2, found.length);
        // There are two matches: the device found by id, and c, found by its phone number, second.
        assertEquals(c.getDeviceId(), found[1].getDeviceId());

        String key = upload(UploadTask.Mode.UPLOAD, file("f.txt", "feed"));
        ok(new CreateFeedTask(context, CreateFeedTask.FeedType.Simple, key, "guarda", new ArrayList<>(Arrays.asList("tv"))));
        // Creating a feed adds exactly one entry to the server's feeds.
        assertEquals(1, server.feeds.size());
    }
}
