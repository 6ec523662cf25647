package kz.gov.quaberex.reference;

/**
 * The owner's data kept in the public part of an ID card; the constant's name is the item asked
 * from the token.
 */
public enum PublicPartInfo {
    IIN,
    LASTNAME,
    FIRSTNAME,
    MIDDLENAME
}
