package com.melledor.iptvloaderfree.utility;

import android.app.IntentService;
import android.content.Intent;

import app.evsavo.IptvDatabase;

/**
 * IntentService started after the first completed EPG scan (DownloadScannEPG,
 * GestioneDownloadScanEPG): it removes the programmes that are already over from the database.
 */
public class DeleteOldEventServices extends IntentService {

    public DeleteOldEventServices() {
        super("DeleteOldEventServices");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        IptvDatabase.getInstance(this).deleteOldProgrammes();
    }
}
