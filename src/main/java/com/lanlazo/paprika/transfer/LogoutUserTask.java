/*
 * Logs the user out: execute calls logout, turns a JSON failure into TaskException 514 and an I/O
 * failure into 515, then clears the stored user auth before the base execute runs, so runApi is
 * left empty.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class LogoutUserTask extends AuthBaseTask {

    public LogoutUserTask(Context context) {
        super(context);
    }

    @Override
    public void runApi() {
    }

    @Override
    public void execute() throws TaskException {
        try {
            logout();
        } catch (JSONException e) {
            throw new TaskException(514, e.getMessage());
        } catch (IOException e) {
            throw new TaskException(515, e.getMessage());
        }

        // Runs only after logout returns; if logout throws, the stored auth is kept.
        authTokenValue.clearUserAuth();
        super.execute();
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_logout_user";
    }
}
