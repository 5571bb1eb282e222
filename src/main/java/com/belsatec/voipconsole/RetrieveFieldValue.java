/*
 * Accessors for one named field: its name, this object's value, a description, and the value the
 * same field has in another ObjectBase.
 */
package com.belsatec.voipconsole;

public interface RetrieveFieldValue {
    public String getFieldName ();
    public String getOurValue ();
    public String getDescription ();
    public String getOtherValue (ObjectBase otherObject);
}
