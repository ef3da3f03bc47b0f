/**
 * Puts this package's JAXB-bound XML elements in the minerva namespace, with local element names
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://www.seed-escience.org/ns/minerva", elementFormDefault = XmlNsForm.QUALIFIED)
package seed.minerva.ws;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
