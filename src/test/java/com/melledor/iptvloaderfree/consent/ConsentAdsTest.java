/*
 * Drives the first-run, consent, ad and settings screens under Robolectric. It reads back the
 * default shared preferences and the consent status held by the consent library. setUp opens a
 * loopback server socket and points the connectivity.check properties at it, so a connectivity
 * probe finds a listener. settle idles the main looper until a condition holds. next reads the
 * intent an activity asked to start, which Robolectric records instead of launching. The tests
 * click buttons and check the started activity and its CARICA_ADD extra, dialog state, stored
 * consent, points and theme colour.
 */
package com.melledor.iptvloaderfree.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.melledor.iptvloaderfree.Activity_Custom_ADB;
import com.melledor.iptvloaderfree.GestioneVpnActivity;
import com.melledor.iptvloaderfree.InformazioniActivity;
import com.melledor.iptvloaderfree.MainActivity;
import com.melledor.iptvloaderfree.PlaylistActivity;
import com.melledor.iptvloaderfree.PresentationActivity;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.SceltaApiConfigWebActivity;
import com.melledor.iptvloaderfree.Start;
import com.melledor.iptvloaderfree.SenderApiConfigWebActivity;
import com.melledor.iptvloaderfree.ServerActivity;
import com.melledor.iptvloaderfree.SplashActivity;
import com.melledor.iptvloaderfree.ThemeSettingActivity;
import com.melledor.iptvloaderfree.utility.RemoveAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import app.config.AppState;
import in.caldarex.consentdialog.ConsentDialog;

/** First run, consent, ads (stand-in: nothing loads), remove-ads points, information and theme screens. */
@RunWith(RobolectricTestRunner.class)
public class ConsentAdsTest {

    private SharedPreferences prefs;
    private ServerSocket probe;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // DelayedCallback's Internet probe answers from loopback
        probe = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        System.setProperty("connectivity.check.host", "127.0.0.1");
        System.setProperty("connectivity.check.port", String.valueOf(probe.getLocalPort()));
    }

    @After
    public void tearDown() throws Exception {
        probe.close();
    }

    private void consent(ConsentStatus status) {
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(status);
    }

    private ConsentStatus consent() {
        return ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).getConsentStatus();
    }

    /** Runs the main looper until the condition holds (background tasks post their results), 5 s at most. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s. The final idle runs whatever was posted in the
        // last round, even when the condition held from the start.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity activity) {
        // Robolectric removes the intent it returns, so repeated calls yield started activities in
        // order, then null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunButtonsOpenTheAddScreensAndBackAsksBeforeLeaving() {
        consent(ConsentStatus.PERSONALIZED);
        PresentationActivity screen = Robolectric.buildActivity(PresentationActivity.class).setup().get();
        // Each row holds a button id, the expected activity and the expected CARICA_ADD value. The
        // same activity is opened with different values, for example 2 and 3 for the two playlist
        // buttons.
        Object[][] buttons = {{R.id.addPlaylist, PlaylistActivity.class, 2}, {R.id.addPlaylistFile, PlaylistActivity.class, 3},
                {R.id.addPlaylistWEB, ServerActivity.class, 4}, {R.id.addPlayAPIWEB, SceltaApiConfigWebActivity.class, 2},
                {R.id.addVPN, GestioneVpnActivity.class, 2}};
        // The intent is read right after each click, so each button is matched with the activity
        // it started.
        for (Object[] button : buttons) {
            screen.findViewById((Integer) button[0]).performClick();
            Intent started = next(screen);
            assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
            assertEquals(button[2], started.getIntExtra("CARICA_ADD", -1));
        }
        // Back on the first-run screen must show a confirming alert with the exit message.
        screen.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(screen.getString(R.string.dialogChiudiEsciAppPresentation), shadowOf(ask).getMessage().toString());
    }

    @Test
    public void configurationChoiceOpensTheWebPageOrTheKeySender() {
        // Opened the way the first-run API button opens it, with CARICA_ADD 2.
        Intent fromFirstRun = new Intent(RuntimeEnvironment.getApplication(), SceltaApiConfigWebActivity.class).putExtra("CARICA_ADD", 2);
        SceltaApiConfigWebActivity choice = Robolectric.buildActivity(SceltaApiConfigWebActivity.class, fromFirstRun).setup().get();
        choice.findViewById(R.id.sceltaConfigWeb).performClick();
        Intent web = next(choice);
        assertEquals(ServerActivity.class.getName(), web.getComponent().getClassName());
        // 4 is the same value the first-run web button passes to ServerActivity.
        assertEquals(4, web.getIntExtra("CARICA_ADD", 0));
        choice.findViewById(R.id.sceltaConfigChiave).performClick();
        Intent key = next(choice);
        assertEquals(SenderApiConfigWebActivity.class.getName(), key.getComponent().getClassName());
        assertEquals(2, key.getIntExtra("CARICA_ADD", 0));
        // Back on this screen starts SplashActivity.
        choice.onBackPressed();
        assertEquals(SplashActivity.class.getName(), next(choice).getComponent().getClassName());
    }

    @Test
    public void unknownConsentShowsTheDialogAndEachAnswerIsStored() {
        // Consent is left unset here, so the dialog must open when the screen is created.
        PresentationActivity screen = Robolectric.buildActivity(PresentationActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConsentDialog && dialog.isShowing());
        // The paid option is hidden in this dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.consent_paid).getVisibility());
        dialog.findViewById(R.id.consent_non_personalised).performClick();
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent());
        assertFalse(dialog.isShowing());

        // The gdpr button sets the status back to UNKNOWN and shows a new dialog instance rather
        // than the dismissed one.
        screen.findViewById(R.id.gdpr).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(ConsentStatus.UNKNOWN, consent());
        assertTrue(again != dialog && again.isShowing());
        again.findViewById(R.id.consent_personalised).performClick();
        assertEquals(ConsentStatus.PERSONALIZED, consent());
        assertFalse(again.isShowing());
    }

    @Test
    public void learnMoreListsTheAdProvidersAndOpensAProviderPolicy() {
        PresentationActivity screen = Robolectric.buildActivity(PresentationActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.consent_learn_how).performClick();
        Spinner providers = dialog.findViewById(R.id.consent_providers);
        assertTrue(providers.isShown());
        // One spinner row per entry in AppState.adProviders, and row 1 is checked by its text.
        assertEquals(AppState.adProviders.size(), providers.getAdapter().getCount());
        assertEquals("Google", ((TextView) providers.getAdapter().getView(1, null, providers)).getText().toString());
        providers.setSelection(1);
        // Runs the selection callback that was posted; it must start a VIEW intent with that
        // provider's policy URL.
        shadowOf(Looper.getMainLooper()).idle();
        Intent policy = next(screen);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.google.com/policies/technologies/partner-sites/", policy.getDataString());
    }

    @Test
    public void failedBannerShowsTheRemoveAdsBannerAndFailedInterstitialTheCustomPage() throws Exception {
        consent(ConsentStatus.NON_PERSONALIZED);
        Start.nameNetworks(); // PremiumChecker.isNetworkConnected matches on the type name
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View customBanner = main.findViewById(R.id.customRelativeBanner);
        // Waits up to 5 s for the custom banner to become visible; the assert below fails if it
        // never does.
        settle(() -> customBanner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, customBanner.getVisibility());
        main.findViewById(R.id.customBanner).performClick();
        // peek instead of next, so waiting leaves the intent in place for the assert below to
        // consume.
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(RemoveAds.class.getName(), next(main).getComponent().getClassName());

        AppState.playCount = 4;   // the 5th play asks for an interstitial instead of playing
        // Channel 1 on a loopback URL. With the play count at 4, this call must open the custom
        // interstitial page.
        main.playVideo(Uri.parse("http://127.0.0.1/stream"), "Canale", 1);
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Activity_Custom_ADB.class.getName(), next(main).getComponent().getClassName());

        // Two separate instances: one checks that collecting opens RemoveAds, the other that
        // closing finishes the page.
        Activity_Custom_ADB page = Robolectric.buildActivity(Activity_Custom_ADB.class).setup().get();
        page.findViewById(R.id.collect_btn).performClick();
        assertEquals(RemoveAds.class.getName(), next(page).getComponent().getClassName());
        Activity_Custom_ADB closed = Robolectric.buildActivity(Activity_Custom_ADB.class).setup().get();
        closed.findViewById(R.id.intestinal_close).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void rewardedAdThatNeverLoadsKeepsThePointsAndAnEarnedRewardMakesPremium() throws Exception {
        consent(ConsentStatus.PERSONALIZED);
        RemoveAds removeAds = Robolectric.buildActivity(RemoveAds.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView points = removeAds.findViewById(R.id.txtpunteggio);
        // The user starts with 0 of 1 point, and the watch button is disabled, so the click below
        // must leave the stored points at 0.
        assertEquals("0/1", points.getText().toString());
        View watch = removeAds.findViewById(R.id.button_remove_ads);
        assertFalse(watch.isEnabled());
        watch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("points", 0));

        // what the rewarded ad's onUserEarnedReward does
        Method award = RemoveAds.class.getDeclaredMethod("awardPoint");
        // awardPoint is private, so it is reached by reflection. Afterwards the label must read
        // 1/1 and the points preference must be 1.
        award.setAccessible(true);
        award.invoke(removeAds);
        assertEquals("1/1", points.getText().toString());
        assertEquals(1, prefs.getInt("points", 0));
        // Built after the award, so at creation it finds the stored point and must hide its ad
        // view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void gdprResetOnTheCreditsScreenAsksAgainOnTheMainScreen() {
        consent(ConsentStatus.NON_PERSONALIZED);
        InformazioniActivity info = Robolectric.buildActivity(InformazioniActivity.class).setup().get();
        // The expected text is the versioneCredits string followed by one space.
        assertEquals(info.getString(R.string.versioneCredits) + " ", ((TextView) info.findViewById(R.id.versione)).getText().toString());
        // The reset both sets the status to UNKNOWN and starts MainActivity.
        info.findViewById(R.id.gdprbutton).performClick();
        assertEquals(ConsentStatus.UNKNOWN, consent());
        Intent main = next(info);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Built from the recorded intent; when it is created, the unknown status must bring up the
        // consent dialog again.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConsentDialog);
    }

    @Test
    public void blackThemeChoiceIsAppliedByTheScreensThatReadIt() {
        consent(ConsentStatus.PERSONALIZED);
        ThemeSettingActivity theme = Robolectric.buildActivity(ThemeSettingActivity.class).setup().get();
        // The dark choice must be stored as blacktheme=true in the default preferences.
        theme.findViewById(R.id.temaScuro).performClick();
        assertTrue(prefs.getBoolean("blacktheme", false));
        TypedValue primary = new TypedValue();
        InformazioniActivity info = Robolectric.buildActivity(InformazioniActivity.class).setup().get();
        // Resolved on a screen created after the choice, so its theme reflects the preference;
        // 0xFF000000 is opaque black.
        info.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF000000, primary.data);
    }
}
