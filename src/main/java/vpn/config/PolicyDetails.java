/*
 * Mutable holder for the text of a data-processing policy entry: purpose, title, legal basis,
 * retention, privacy policy, vendor, data types, third parties, contact and version. Each is an
 * independent String that stays null until its setter runs, and no setter validates or transforms
 * its input.
 */
package vpn.config;

public class PolicyDetails  {

    private String purpose, title, legalBasis, retention, privacyPolicy, vendor, dataTypes, thirdParties, contact, version;

    public String getPurpose() {
        return purpose;
    }

    public String getTitle() {
        return title;
    }

    public String getLegalBasis() {
        return legalBasis;
    }

    public String getRetention() {
        return retention;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getVendor() {
        return vendor;
    }

    public String getDataTypes() {
        return dataTypes;
    }

    public String getThirdParties() {
        return thirdParties;
    }

    public String getContact() {
        return contact;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLegalBasis(String legalBasis) {
        this.legalBasis = legalBasis;
    }

    public void setRetention(String retention) {
        this.retention = retention;
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setDataTypes(String dataTypes) {
        this.dataTypes = dataTypes;
    }

    public void setThirdParties(String thirdParties) {
        this.thirdParties = thirdParties;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
}
