/*
 * Runs the account tasks against the test server set up by TransferTestBase, reading a failed
 * task's state through run(...).error(). The tests follow registration with login and logout,
 * refused logins, password and user-name changes, one-time e-mail verification, device name,
 * picture and list, and profile deletion. The signed-in user and device are read from the static
 * AuthBaseTask.sharedTokenValue.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanlazo.paprika.transfer.util.ThumbnailDownloader;

import java.io.IOException;
import java.net.URL;

import org.junit.Test;

public class AccountTasksTest extends TransferTestBase {

    @Test
    public void registerLoginLogout() throws Exception {
        login(null, "me@example.org");
        // After login the shared token holds the user id, and registering that id again is
        // refused.
        assertEquals("me@example.org", AuthBaseTask.sharedTokenValue.getUserId());
        assertEquals(RegisterUserTask.DetailedState.ERROR_EXIST_USER_ID, run(new RegisterUserTask(context, "me@example.org", "secret1")).error());
        ok(new LogoutUserTask(context));
        // Logout clears the user id from the shared token.
        assertNull(AuthBaseTask.sharedTokenValue.getUserId());
    }

    @Test
    public void wrongPasswordAndUnknownUser() throws Exception {
        ok(new RegisterUserTask(context, "pw@example.org", "secret1"));
        // A wrong password and an unknown user id fail with different states.
        assertEquals(LoginUserTask.DetailedState.ERROR_INVALID_USER_PASSWORD, run(new LoginUserTask(context, "pw@example.org", "wrong99")).error());
        assertEquals(LoginUserTask.DetailedState.ERROR_INVALID_USER_ID, run(new LoginUserTask(context, "nobody@example.org", "secret1")).error());
    }

    @Test
    public void changePasswordAndUserThenLoginWithTheNewOne() throws Exception {
        login(null, "ch@example.org");
        // "x" is refused with ERROR_INVALID_USER_PASSWORD, while "newpass1" below is accepted.
        assertEquals(ChangePasswordTask.DetailedState.ERROR_INVALID_USER_PASSWORD, run(new ChangePasswordTask(context, "x")).error());
        ok(new ChangePasswordTask(context, "newpass1"));
        // ChangeUserTask applies the same check to its password argument, and it sets the password
        // used by the login below.
        assertEquals(ChangePasswordTask.DetailedState.ERROR_INVALID_USER_PASSWORD, run(new ChangeUserTask(context, "x", "Mario")).error());
        ok(new ChangeUserTask(context, "newpass2", "Mario"));
        ok(new LogoutUserTask(context));
        // Only the latest password, newpass2, is tried after logout.
        ok(new LoginUserTask(context, "ch@example.org", "newpass2"));
    }

    @Test
    public void verifyEmailOnce() throws Exception {
        login(null, "v@example.org");
        VerifyEmailTask verify = new VerifyEmailTask(context);
        ok(verify);
        assertEquals(Boolean.TRUE, verify.getValue(VerifyEmailTask.Value.OK));
        // A second verification of the same account is refused with ERROR_INVALID_ACTIVATION_KEY.
        assertEquals(VerifyEmailTask.DetailedState.ERROR_INVALID_ACTIVATION_KEY, run(new VerifyEmailTask(context)).error());
    }

    @Test
    public void deviceNamePictureAndList() throws Exception {
        login(null, "dev@example.org");
        UpdateDeviceTask update = new UpdateDeviceTask(context);
        ok(update);
        assertTrue(update.getValue(UpdateDeviceTask.Value.DEVICE_NAME) != null);
        ok(new UpdateDevicePictureTask(context, new byte[]{1, 2, 3}));
        try { // an upload the server refuses is not taken as done
            // A path for a user that does not exist must make uploadBytes throw IOException;
            // reaching fail() means the refusal went unnoticed.
            ThumbnailDownloader.uploadBytes(new URL(server.base() + "profile/nobody"), new byte[]{1});
            fail();
        } catch (IOException refused) { }
        GetDeviceListTask list = new GetDeviceListTask(context, true);
        ok(list);
        DeviceInfo[] devices = (DeviceInfo[]) list.getValue(GetDeviceListTask.Value.SHARE_DEVICE_INFO);
        // The first listed device is the one that is signed in.
        assertEquals(AuthBaseTask.sharedTokenValue.getDeviceId(), devices[0].getDeviceId());
        DeleteProfileTask delete = new DeleteProfileTask(context);
        ok(delete);
        assertEquals(Boolean.TRUE, delete.getValue(DeleteProfileTask.Value.OK));
    }
}
