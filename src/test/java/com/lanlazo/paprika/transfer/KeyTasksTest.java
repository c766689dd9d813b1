/*
 * Checks the key tasks against the test server. Each test uploads files through the base class's
 * upload helper, which yields a key, then queries, renews, deletes or lists keys and reads the
 * results through getValue. Failures are compared as DetailedState values taken from
 * run(...).error().
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyTasksTest extends TransferTestBase {

    @Test
    public void queryInfoThenRenew() throws Exception {
        String key = upload(UploadTask.Mode.UPLOAD, file("q.txt", "query me"));
        QueryKeyInfoTask query = new QueryKeyInfoTask(context, key, false);
        ok(query);
        KeyInfo info = (KeyInfo) query.getValue(QueryKeyInfoTask.Value.KEY_INFO);
        assertEquals(key, info.getKey());
        // "query me" is 8 bytes, so both the key's total and its single file report 8.
        assertEquals(8, info.getFileTotalSize());
        assertEquals(8, info.getFileList()[0].size);

        RenewKeyTask renew = new RenewKeyTask(context, key, 7200);
        ok(renew);
        // RENEWED_TIMEOUT is compared with the current time in seconds; a 7200-second renewal
        // should leave between 7000 and 7200 seconds.
        long left = (Long) renew.getValue(RenewKeyTask.Value.RENEWED_TIMEOUT) - System.currentTimeMillis() / 1000;
        assertTrue(left > 7000 && left <= 7200);
        // 90 days is 7,776,000 seconds, which is refused as too long an expiry.
        assertEquals(RenewKeyTask.DetailedState.ERROR_EXCESSIVE_EXP_TIME, run(new RenewKeyTask(context, key, 90L * 86400)).error());
    }

    @Test
    public void renewAndQueryOfAMissingKeyFail() throws Exception {
        // "999999x" names no uploaded key, so both tasks report ERROR_NO_EXIST_KEY.
        assertEquals(RenewKeyTask.DetailedState.ERROR_NO_EXIST_KEY, run(new RenewKeyTask(context, "999999x")).error());
        assertEquals(QueryKeyInfoTask.DetailedState.ERROR_NO_EXIST_KEY, run(new QueryKeyInfoTask(context, "999999x", true)).error());
    }

    @Test
    public void deleteOneAndSeveral() throws Exception {
        String a = upload(UploadTask.Mode.UPLOAD, file("a.txt", "a"));
        String b = upload(UploadTask.Mode.UPLOAD, file("b.txt", "b"));
        String c = upload(UploadTask.Mode.UPLOAD, file("c.txt", "c"));
        DeleteKeyTask one = new DeleteKeyTask(context, a);
        ok(one);
        // DETECTED_KEYS lists the keys that were found and deleted.
        assertArrayEquals(new String[]{a}, (String[]) one.getValue(DeleteKeyTask.Value.DETECTED_KEYS));
        DeleteKeyTask several = new DeleteKeyTask(context, new String[]{a, b, c});
        ok(several);
        // a is already gone, so only b and c are reported.
        assertArrayEquals(new String[]{b, c}, (String[]) several.getValue(DeleteKeyTask.Value.DETECTED_KEYS));
        // Deleting a key that no longer exists fails.
        assertEquals(DeleteKeyTask.DetailedState.ERROR_NO_EXIST_KEY, run(new DeleteKeyTask(context, a)).error());
    }

    @Test
    public void myKeysUploadKeysAndUsage() throws Exception {
        login(null, "keys@example.org");
        String key = upload(UploadTask.Mode.UPLOAD, file("u.txt", "12345"));
        GetMyKeyListTask mine = new GetMyKeyListTask(context);
        ok(mine);
        // A key uploaded after login appears first in the user's own key list.
        assertEquals(key, ((KeyInfo[]) mine.getValue(GetMyKeyListTask.Value.KEY_INFO_LIST))[0].getKey());
        QueryUploadKeyTask uploads = new QueryUploadKeyTask(context);
        ok(uploads);
        QueryUploadKeyTask.UploadKey[] up = (QueryUploadKeyTask.UploadKey[]) uploads.getValue(QueryUploadKeyTask.Value.KEY_INFO);
        assertEquals(1, up.length);
        assertEquals(key, up[0].key);
        assertEquals("u.txt", up[0].files[0].name);
        // "12345" is 5 bytes, the same figure that the usage query reports below.
        assertEquals(5, up[0].files[0].size);
        QueryUsageTask usage = new QueryUsageTask(context);
        ok(usage);
        assertEquals(5L, usage.getValue(QueryUsageTask.Value.STORAGE_USAGE));
    }

    @Test
    public void userListsNeedALogin() throws Exception {
        // Without a login, the usage query fails with ERROR_REQUIRED_LOGIN.
        assertEquals(AuthBaseTask.DetailedState.ERROR_REQUIRED_LOGIN, run(new QueryUsageTask(context)).error());
    }
}
