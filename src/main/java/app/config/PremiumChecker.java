/*
 * Answers device checks from a Context: whether the system hosts file has no line naming admob,
 * whether a Wi-Fi or mobile network is connected, and whether stored points are positive. Premium
 * status is the points check alone, and every method reads its source afresh on each call.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

public class PremiumChecker {
    private SharedPreferences prefs;
    private Context context;

    public PremiumChecker(Context context){
        this.context=context;
    }

    // false when /etc/hosts has a line mentioning admob
    public boolean hasAdmobHostEntry() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                if (strLine.contains("admob")) {
                    return false;
                }
            }
        } catch (UnknownHostException unknownHostException) {
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after the whole file was read with no match, or after reading it failed, so an
        // unreadable hosts file also yields true.
        return true;
    }
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean hasWifi=false;
        boolean has3g=false;
        for (NetworkInfo ni : netInfo) {
            // Type names are compared ignoring case; one connected network of either type gives
            // true, and other network types never count.
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    hasWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    has3g = true;
        }
        return hasWifi || has3g;
    }

    public boolean isPremium(){
        return hasPoints();
    }

    public boolean hasPoints(){
      prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // A missing key counts as zero, so a device with nothing stored is not premium; 0 gives
      // false, 1 or more gives true.
      int pointint=prefs.getInt("points", 0);
      if(pointint<1){
          return false;
      } else return true;
    }
}
