/* Stand-in for the KALKAN provider's token error codes: the ones the project tests for. */
package kz.gov.quaberex.kalkan.exception;

public enum PCSCCode {
    WRONG_PIN,
    INVALID_PIN_VALUE,
    BLOCKED_PIN,
    INVALID_PRIVKEY,
    INAPPROPRIATE_CERT,
    TOKEN_NOT_FOUND
}
