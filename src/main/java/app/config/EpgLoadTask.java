/*
 * Background task that loads EPG channel mappings and programmes through the database singleton.
 * It picks the internal pair of loaders when the preference SwitchEpgInternalSelezionato is true
 * and the default pair otherwise; in both branches the mapping loads before the programmes.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import app.evsavo.IptvDatabase;

import epg.EpgEvent;

import java.util.ArrayList;

public class EpgLoadTask extends AsyncTask<ArrayList, String, EpgEvent> {

    private Context context ;

    public EpgLoadTask(Context context) {
        this.context = context ;
    }

    @Override
    protected EpgEvent doInBackground(ArrayList... nextEvent) {
        // The ArrayList arguments are not read. Any Throwable is logged and swallowed, and null is
        // returned in every case, so onPostExecute always receives null.
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            Boolean enablingInternal = sharedPrefs.getBoolean("SwitchEpgInternalSelezionato", false);

            IptvDatabase object= IptvDatabase.getInstance(context);
            if(!enablingInternal) {
                object.loadDefaultChannelMapping();
                object.loadDefaultProgrammes();
            }else {
                object.loadInternalChannelMapping();
                object.loadInternalProgrammes();
            }

        } catch (Throwable exception) {
            Log.e("EpgLoadTask", "Error loading EPG data", exception);
        }
        return null;
    }

    @Override
     public void onPostExecute(EpgEvent message) {
        super.onPostExecute(message);
    }


}
