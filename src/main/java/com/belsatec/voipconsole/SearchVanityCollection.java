/*
 * Collects SearchVanity results for a server request whose function name is given at construction.
 * It sends the area code and query as request parameters and exposes the found numbers as a string
 * array.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class SearchVanityCollection extends CollectionBase
{
    private String areaCode;
    private String searchString;

    /**
     * Each incoming JSON object is wrapped as a SearchVanity before the base handling runs.
     */
    protected void addItem(JSONObject obj) {
        addMember(new SearchVanity(obj));
        super.addItem(obj);
    }

    public SearchVanity getSearchVanity(int index) {
        return ((SearchVanity) members.get(index));
    }

    public SearchVanityCollection(String newFunction, String areaCode, String query) {
        super(newFunction);
        this.areaCode = areaCode;
        this.searchString = query;
    }

    public void addExtraParameters() {
        // The area code is sent under the key "type".
        addParam("type", areaCode);
        addParam("query", searchString);
    }

    /**
     * Returns one entry per member, in collection order; an empty collection yields an empty
     * array.
     */
    public String[] getNames() {
        String[] names = new String[members.size()];

        for (int i = 0; i < members.size(); i++) {
            SearchVanity vanity = getSearchVanity(i);
            names[i] = vanity.did.getNumber();
        }

        return names;
    }
}
