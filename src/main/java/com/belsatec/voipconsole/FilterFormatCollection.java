/*
 * Defines the five filter formats with ids 0 to 4, the ids the filter editor switches on.
 */
package com.belsatec.voipconsole;

public class FilterFormatCollection extends CollectionBase
{
    public FilterFormatCollection()
    {
        super("");

        addMember(new ObjectBase(0, "Specify Pattern"));
        addMember(new ObjectBase(1, "Anonymous"));
        addMember(new ObjectBase(2, "Non-North American"));
        addMember(new ObjectBase(3, "All Phonebook"));
        addMember(new ObjectBase(4, "Phonebook Group"));
    }
}
