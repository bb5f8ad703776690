/*
 * Callback for consent changes, which MutableInstanceState posts to it on the tracker's worker
 * thread.
 */
package app.session;

import androidx.annotation.NonNull;

public interface ConsentStatusListener {
    void onConsentStatusChanged(@NonNull privacy.ConsentStatus consent);
}
