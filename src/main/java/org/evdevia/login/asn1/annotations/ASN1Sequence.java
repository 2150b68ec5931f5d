/*
 * Runtime class marker that ASN1Helper requires before it reads or writes a class as an ASN.1
 * sequence.
 */
package org.evdevia.login.asn1.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASN1Sequence {
}
