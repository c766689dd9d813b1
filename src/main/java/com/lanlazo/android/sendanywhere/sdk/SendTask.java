/*
 * The SDK's send task: an UploadTask of the given files, kept on the server (Mode.UPLOAD) when
 * upload is true and sent directly (Mode.DIRECT) otherwise. SendTask.FileInfo is
 * UploadTask.FileInfo.
 */
package com.lanlazo.android.sendanywhere.sdk;

import android.content.Context;

import com.lanlazo.paprika.transfer.UploadTask;

import java.util.List;

public class SendTask extends UploadTask {
    public SendTask(Context context, List<? extends FileInfo> files, boolean upload) {
        super(context, files, upload ? Mode.UPLOAD : Mode.DIRECT);
    }
}
