/*
 * The callbacks DefaultPrivacyProfileManager posts through its dispatcher after recomputing its
 * deny lists.
 */
package privacy;

public interface PrivacyProfileListener {
    void onPrivacyProfilesChanged();

    void onTrackingStateChanged();
}
