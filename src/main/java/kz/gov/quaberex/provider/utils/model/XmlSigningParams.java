/*
 * Immutable SigningParams holding the allowRevoked and allowExpired flags; outside its package it
 * is built through the builder, since the all-args constructor is package-private.
 */
package kz.gov.quaberex.provider.utils.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@EqualsAndHashCode
@ToString
public final class XmlSigningParams implements SigningParams {
    private final boolean allowRevoked;
    private final boolean allowExpired;
}
