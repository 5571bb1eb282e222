/*
 * Holds one member of a Call Hunting: its position index, a link that names the target by type
 * prefix and key, its ring time and a press-1 flag. getFriendlyName and assign convert between the
 * link and the "[Type] name" text shown in lists. The member editor sets changed, and copy carries
 * every field except changed.
 */
package com.belsatec.voipconsole;

public class HuntingMember extends ObjectBase {

    public int index = 0;
    public String link = "none:";
    public int ringTime = 20;
    public boolean press1 = false;
    public boolean changed = false;

    public HuntingMember(boolean newPiece) {
        super(newPiece);
    }

    public HuntingMember(int index, boolean newPiece) {
        super(newPiece);
        this.index = index;
    }

    public HuntingMember(HuntingMember original) {
        copy(original);
    }

    public void copy(HuntingMember original) {
        super.copy(original);
        index = original.index;
        link = original.link;
        ringTime = original.ringTime;
        press1 = original.press1;
    }

    /**
     * Builds a member from text fields: rings must parse as an int, and press1 is true only for
     * the exact string "1".
     */
    public HuntingMember(int index, String link, String rings, String press1) {
        this.index = index;
        this.link = link;
        ringTime = Integer.parseInt(rings);
        this.press1 = (press1.compareTo("1") == 0);
    }

    public String getFriendlyName() {
        // Each substring drops the prefix, 8 characters for "account:" and 4 for the others.
        // Account keys stay strings, the other kinds parse as int ids, and an unknown prefix gives
        // "".
        if (link.startsWith("account:")) return "[Account] " + SystemTypes.getInstance().callAccounts.find(link.substring(8));
        else if (link.startsWith("sip:")) return "[Sip] " + SystemTypes.getInstance().uris.find(Integer.parseInt(link.substring(4)));
        else if (link.startsWith("fwd:")) return "[Forward] " + SystemTypes.getInstance().forwards.find(Integer.parseInt(link.substring(4)));
        else if (link.startsWith("grp:")) return "[Group] " + SystemTypes.getInstance().ringGroups.find(Integer.parseInt(link.substring(4)));
        else return "";
    }

    public void assign(String str) {
        // This is the inverse of getFriendlyName, and each cut length includes the space after the
        // tag, e.g. 10 for "[Account] ". Text that matches no tag leaves link unchanged.
        if (str.startsWith("[Account]")) {
            str = str.substring(10);
            link = "account:" + SystemTypes.getInstance().callAccounts.reverseKey(str);
        }
        else if (str.startsWith("[Sip]")) {
            str = str.substring(6);
            link = "sip:" + SystemTypes.getInstance().uris.reverse(str);
        }
        else if (str.startsWith("[Forward]")) {
            str = str.substring(10);
            link = "fwd:" + SystemTypes.getInstance().forwards.reverse(str);
        }
        else if (str.startsWith("[Group]")) {
            str = str.substring(8);
            link = "grp:" + SystemTypes.getInstance().ringGroups.reverse(str);
        }
    }

}
