/*
 * Container for repeated ASN1TypeCase entries; ASN1Helper uses the first method it finds carrying
 * it as the sequence's designator getter.
 */
package org.evdevia.login.asn1.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ASN1TypeSwitch {
	ASN1TypeCase[] value() default {};
}
