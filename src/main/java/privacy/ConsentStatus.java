/*
 * The consent answers ConsentState stores by name. NOT_ANSWERED is the default when none is saved.
 */
package privacy;

public enum ConsentStatus {
    GRANTED, DECLINED, NOT_ANSWERED
}
