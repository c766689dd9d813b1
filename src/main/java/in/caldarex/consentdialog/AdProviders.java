package in.caldarex.consentdialog;

/**
 * One ad provider shown in the consent dialog: its id, the name listed and its privacy page.
 */
public class AdProviders {

    private String id;
    private String name;
    private String privacyUrl;

    public AdProviders(String id, String name, String privacyUrl) {
        this.id = id;
        this.name = name;
        this.privacyUrl = privacyUrl;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }
}
