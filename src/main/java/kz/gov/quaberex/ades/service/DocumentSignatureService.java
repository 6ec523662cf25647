package kz.gov.quaberex.ades.service;

import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.AbstractSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.validation.ValidationReport;

/**
 * Format-agnostic contract for the signature operations.
 *
 * @param <P> the parameter subclass accepted by {@link #sign}
 */
public interface DocumentSignatureService<P extends AbstractSignatureParameters> {

    /** Signs the document, producing a new signed {@link AdesDocument}. */
    AdesDocument sign(AdesDocument toSign, P parameters) throws AdesException;

    /** Extends an existing signature to the given AdES level. */
    AdesDocument extend(AdesDocument signed, SignatureLevel targetLevel) throws AdesException;

    /** Validates the embedded signatures of a signed document. */
    ValidationReport validate(AdesDocument signed) throws AdesException;

    /** Validates a signed document; {@code detachedContent} is its signed content when detached. */
    ValidationReport validate(AdesDocument signedDocument, AdesDocument detachedContent) throws AdesException;
}
