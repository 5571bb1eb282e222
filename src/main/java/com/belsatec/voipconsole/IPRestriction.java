/*
 * Holds one IP restriction as an address text and an optional mask text, parsed from
 * "address/mask" and formatted back the same way. compareTo orders restrictions by address only,
 * read as four numbers.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

class IPRestriction extends ElementBase implements Comparable<IPRestriction> {

    public String ipAddress = "";
    public String mask = "";

    public IPRestriction() {
    }

    public IPRestriction(boolean newPiece) {
        super(newPiece);
    }

    /**
     * The text before the slash, trimmed, becomes the address, and the text after it becomes the
     * mask; with no slash the mask stays "".
     */
    public IPRestriction(String s) {
        String[] chunks = s.split("/");
        ipAddress = chunks[0].trim();
        if (chunks.length > 1) mask = chunks[1].trim();
    }

    public IPRestriction(IPRestriction original) {
        copy(original);
    }

    public void copy(IPRestriction original) {
        super.copy(original);
        ipAddress = original.ipAddress;
        mask = original.mask;
    }

    /**
     * Parts are compared as numbers, so a part of 2 sorts before 10, unlike a string compare.
     * Missing or non-numeric parts count as 0, and the mask is ignored.
     */
    public int compareTo(IPRestriction other) {
        int rc = 0;
        String[] myBytes = ipAddress.split("\\.");
        String[] osBytes = other.ipAddress.split("\\.");
        ArrayList<Integer> myIP = new ArrayList<Integer>();
        ArrayList<Integer> osIP = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            if (i >= myBytes.length) myIP.add(0); else {
                try {
                    myIP.add(Integer.parseInt(myBytes[i].trim()));
                }
                catch (Exception e) {
                    myIP.add(0);
                }
            }
            if (i >= osBytes.length) osIP.add(0); else {
                try {
                    osIP.add(Integer.parseInt(osBytes[i].trim()));
                }
                catch (Exception e) {
                    osIP.add(0);
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            rc = myIP.get(i).compareTo(osIP.get(i));
            if (rc != 0) return rc;
        }
        return 0;
    }

    public String getFormatted() {
        if (mask.isEmpty()) return ipAddress;
        return ipAddress + "/" + mask;
    }

}
