/*
 * The SDK's name for the transfer library's tasks: init sets the library's API key, and
 * Task.OnTaskListener, Task.FileState and Task.Option are the library's own types, inherited
 * from TransferTask.
 */
package com.lanlazo.android.sendanywhere.sdk;

import android.content.Context;

import com.lanlazo.paprika.transfer.TransferTask;

public abstract class Task extends TransferTask {
    public static void init(String apiKey) {
        setApiKey(apiKey);
    }

    public Task(Context context) {
        super(context);
    }
}
