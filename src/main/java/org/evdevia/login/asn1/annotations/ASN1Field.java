/*
 * Runtime field annotation giving a field's ASN.1 type and its position, in ascending order,
 * within the enclosing sequence.
 */
package org.evdevia.login.asn1.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASN1Field {

	ASN1Type type();

	int order();
}
