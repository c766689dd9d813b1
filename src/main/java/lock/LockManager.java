package lock;

import android.content.Context;
import android.preference.PreferenceManager;

import epg.EpgSource;

import app.evsavo.IptvDatabase;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * LockManager adds, removes and flags the EPG sources stored in the Epg table: the default source,
 * the internal ones ("***" and "*1*") and their last-update stamps.
 */
public class LockManager {

    /*
     * Application context
     */
    private Context context;

    /**
     * Constructs a new LockManager
     *
     * @param context The application context
     */
    public LockManager(Context context) {
        this.context = context;
    }


    /**
     * Deletes the internal EPG entries and, if any were deleted, resets their flags
     *
     * @return slong Number of deleted entries, or 0 if none
     */
    public long deleteInternalEpgs() {
        // Returns how many internal EPG rows were removed; flags are reset only when at least one
        // row was actually deleted.
        long slong = 0;
        IptvDatabase database = IptvDatabase.getInstance(context);

        slong = database.deleteInternalEpg();
        if (slong > 0) {
            // Runs only after a successful delete, so the flag reset never happens on an already
            // empty internal table.
            database.resetInternalEpgFlags();
            return slong;
        } else {
            return 0;
        }

    }

    /**
     * Looks up the stored entry with the same url and changes its state.
     *
     * @param epgSource The EpgSource to be changed.
     * @return lo 0 if no entry was found; 1 if the entry was deleted; 2 if the entry was set back to "***".
     */
    public long removeEpg(EpgSource epgSource) {
        // Result codes: 0 means no stored entry for the url, 1 means deleted, 2 means moved back
        // to the "***" state.
        long lo = 0;
        EpgSource imp = null;

        IptvDatabase database = IptvDatabase.getInstance(context);

        imp = database.getEpgByUrl(epgSource.getUrl());
        if (imp != null) {

            // An empty note and any unrecognised note both lead to deletion; only "*1*" is turned
            // back into "***" instead.
            if (imp.getNote() != null && imp.getNote().equals("")) {
                // Deletes using the caller's object, not the stored one, so the match relies on
                // whatever key the database derives from it.
                database.deleteEpg(epgSource);
                lo = 1;
            } else if (imp.getNote() != null && imp.getNote().equals("*1*")) {
                // A "*1*" entry reverts to "***", disabled but active, and is kept rather than
                // deleted.
                imp.setNote("***");
                imp.setEnabled(false);
                imp.setActive(true);
                database.updateEpgFlags(imp);
                lo = 2;
            } else {
                database.deleteEpg(epgSource);
                lo = 1;
            }
        }

        return lo;
    }

    /**
     * Marks a stored source as an active internal EPG ("*1*"), or inserts it as "***".
     *
     * @param epgSource The EpgSource to be enabled.
     */
    public void enableInternalEpg(EpgSource epgSource) {
        EpgSource imp = null;

        IptvDatabase database = IptvDatabase.getInstance(context);

        // The url is the lookup key; an unknown url inserts a new "***" entry instead of updating.
        imp = database.getEpgByUrl(epgSource.getUrl());
        if (imp != null) {
            // Only entries with a null or empty note become "*1*"; entries already marked "*1*" or
            // "***" are left untouched.
            if (imp.getNote() == null || ( (imp.getNote() != null && imp.getNote().equals("")))) {
                imp.setNote("*1*");

                imp.setEnabled(false);
                imp.setActive(true);
                // A fixed past timestamp is stored as the last update, the same value used by
                // addDefaultEpg and expireInternalEpgs.
                imp.setLastUpdate(new GregorianCalendar(2013,1,28,13,24,56).getTime());
                database.updateEpgFlags(imp);
            }

        } else {
            //inserisci
            epgSource.setNote("***");
            epgSource.setEnabled(false);
            epgSource.setActive(true);
            // The caller's object is changed in place before insert, so the caller sees the new
            // note and flags.
            database.insertEpg(epgSource);
        }
    }

    /**
     * Adds the source, or makes a stored predefined "***" source the default one.
     *
     * @param channel The EPG source to be added or made default.
     * @return 1 if the source was updated or inserted, 0 otherwise
     */
    public long addDefaultEpg(EpgSource channel) {
        long lo = 0;
        EpgSource imp = null;

        IptvDatabase database = IptvDatabase.getInstance(context);

        try {
            // Any exception in this block is swallowed and the method returns 0, so a failed
            // insert or update looks like "nothing changed".
            imp = database.getEpgByUrl(channel.getUrl());
            if (imp != null) {
                // Only a predefined entry whose note contains "***" is switched; any other
                // existing entry leaves lo at 0.
                if (imp.isPredefined()) {
                    if (imp.getNote() != null && imp.getNote().contains("***")) {
                            // Every predefined EPG is reset before this channel is written, so at
                            // most this one ends up carrying the new state.
                            database.resetPredefinedEpg();
                            // When the internal-EPG switch is off (default false), the channel is
                            // enabled; when it is on, it stays disabled and gets the fixed
                            // timestamp.
                            if (!Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).
                                    getBoolean("SwitchEpgInternalSelezionato", false))) {
                                channel.setEnabled(true);
                            } else {
                                channel.setEnabled(false);
                                channel.setLastUpdate(new GregorianCalendar(2013,1,28,13,24,56).getTime());
                            }
                            channel.setNote("*1*");
                            channel.setActive(true);
                            // The caller's channel is written, not the stored copy, so fields not
                            // set here come from the caller.
                            database.updateEpgFlags(channel);
                            lo = 1;
                    }
                }


            } else {
                database.resetPredefinedEpg();
                if (!Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).
                        getBoolean("SwitchEpgInternalSelezionato", false))) {
                    channel.setEnabled(true);
                } else {
                    channel.setEnabled(false);
                }
                // New entries start with an empty note and inactive, which removeEpg later
                // treats as deletable.
                channel.setNote("");
                channel.setActive(false);
                //insert
                database.insertEpg(channel);
                lo = 1;
            }
        } catch (Exception e) {
        }

        return lo;
    }

    /**
     * Saves the source's last-update date through updateEpgErrorDate
     *
     * @param channel The EPG source to be saved
     */
    public void saveEpgErrorDate(EpgSource channel) {

        IptvDatabase database = IptvDatabase.getInstance(context);
        database.updateEpgErrorDate(channel);

    }

    /**
     * Sync epg_internal table with epg table
     *
     * @param epg Epg sources from epg table to be saved
     */

 	public void setDefaultEpg(EpgSource epg){
        IptvDatabase database=IptvDatabase.getInstance(context);
        // Predefined flags are reset only when the url is already stored; a new url keeps the
        // existing predefined entries.
        if(database.getEpgByUrl(epg.getUrl())!=null){
           //if the epg is already present then reset all predefined epgs
            database.resetPredefinedEpg();
        }
        //insert the right epg in epg_internal
        if(!Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SwitchEpgInternalSelezionato", false))) {
            database.setEpgPredefined(epg);
        }


    }

    /**
     * Clears the default flag of every predefined source
     */
    public void clearDefaultEpg() {
        IptvDatabase database = IptvDatabase.getInstance(context);
        database.resetPredefinedEpg();
    }


    /**
     * Stamps every internal EPG entry with the fixed past timestamp and saves it through
     * updateEpgErrorDate, one database call per entry.
     */
    public void expireInternalEpgs() {
        IptvDatabase database = IptvDatabase.getInstance(context);
        List<EpgSource> epgInternals = database.getInternalEpgs();

        for (EpgSource ee : epgInternals) {
            ee.setLastUpdate(new GregorianCalendar(2013,1,28,13,24,56).getTime());
            saveEpgErrorDate(ee);
        }
    }
}
