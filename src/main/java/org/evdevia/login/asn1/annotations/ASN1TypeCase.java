/*
 * Repeatable method annotation mapping one designator, either an OID string or an int value, to
 * the subclass ASN1Helper instantiates; the unused key keeps its default so the equality checks
 * still match.
 */
package org.evdevia.login.asn1.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(ASN1TypeSwitch.class)
public @interface ASN1TypeCase {
	String oid() default "";

	int value() default Integer.MIN_VALUE;

	Class<?> clazz();
}
