package in.caldarex.consentdialog;

/**
 * Receives the option the user picks in the {@link ConsentDialog}; the dialog stores nothing itself.
 */
public interface ConsentSelectionListener {

    void onPersonalisedAdsSelected();

    void onNonPersonalisedAdsSelected();

    void onPaidServiceSelected();
}
