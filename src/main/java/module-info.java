/**
 * Module for ASN.1 coding; it needs java.desktop beans, JGSS and SLF4J, and exports three
 * packages.
 */
module org.evdevia.login.asn1 {
	requires java.desktop;
	requires java.security.jgss;
	requires org.slf4j;
	exports org.evdevia.login.asn1.annotations;
	exports org.evdevia.login.asn1.streams;
	exports org.evdevia.login.asn1.tools;
}
