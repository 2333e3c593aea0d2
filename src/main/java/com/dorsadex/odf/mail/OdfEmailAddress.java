/*
 * Immutable address value; Lombok makes of(address, personal) its only factory and compares both
 * fields in equals.
 */
package com.dorsadex.odf.mail;

import lombok.Value;

/**
 * An email address with its optional display name (personal).
 */
@Value(staticConstructor = "of")
public class OdfEmailAddress {

    String address;
    String personal;
}
