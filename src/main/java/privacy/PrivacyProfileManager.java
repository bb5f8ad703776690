/*
 * A marker interface that DefaultPrivacyProfileManager implements; it declares no methods.
 */
package privacy;

public interface PrivacyProfileManager {
}
