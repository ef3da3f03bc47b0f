/*
 * Stand-in (server side only): holder bean for xb:ArrayOfEntityReference, in place of the
 * EntityReference[] a real XBase server returns inside xsd:anyType. An Axis 1.4 server writes a
 * bare Java array there without xsi:type, which the client cannot read; this bean carries the type,
 * and the client maps the same XML to EntityReference[].
 */
package standin.ws;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;

import seed.ws.xbase.types.EntityReference;

public class EntityReferenceList implements java.io.Serializable {
	private EntityReference[] item;

	public EntityReferenceList() {
	}

	public EntityReferenceList(EntityReference[] item) {
		this.item = item;
	}

	public EntityReference[] getItem() {
		return item;
	}

	public void setItem(EntityReference[] item) {
		this.item = item;
	}

	private static TypeDesc typeDesc = new TypeDesc(EntityReferenceList.class, true);

	static {
		String ns = "http://www.seed-escience.org/ns/xbase";
		typeDesc.setXmlType(new QName(ns, "ArrayOfEntityReference"));
		ElementDesc elemField = new ElementDesc();
		elemField.setFieldName("item");
		elemField.setXmlName(new QName("", "item"));
		elemField.setXmlType(new QName(ns, "EntityReference"));
		elemField.setMinOccurs(0);
		elemField.setMaxOccursUnbounded(true);
		typeDesc.addFieldDesc(elemField);
	}

	public static TypeDesc getTypeDesc() {
		return typeDesc;
	}
}
