package kz.gov.quaberex.reference;

/**
 * How a request goes to the OCSP or TSA service: GET puts it Base64-encoded into the URL path,
 * POST sends it in the body.
 */
public enum KNCAServiceRequestMethod {
    GET,
    POST
}
