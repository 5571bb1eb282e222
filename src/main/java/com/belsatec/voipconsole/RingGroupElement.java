package com.belsatec.voipconsole;

/**
 * Ring Group Element class
 *
 */
public class RingGroupElement {

  // Member Variables

  /**
   * True if this element is active
   */
  public boolean active = false;

  /**
   * Full title
   */
  public String title = "";

  /**
   * Name of Resource
   */
  public String name = "";

  /**
   * Ring time, in seconds
   */
  public int ringTime = 25;

  /**
   * True if "Press One" option enabled
   */
  public boolean pressOne = false;

  /**
   * ID
   */
  public int id = 0;

  // Constructors

  public RingGroupElement() {
  }

  /**
   * Initialize Ring Group Element with Key
   *
   * @param newTitle Title
   * @param newName   Key value
   */
  public RingGroupElement(String newTitle, String newName) {
    title = newTitle;
    name = newName;
  }

  /**
   * Constructor using Collection value
   *
   * @param value Value string
   */
  public RingGroupElement(String value) {
    // The value has the form "name,ringTime,flag" and needs at least three fields. Parsed elements
    // start active. A non-numeric ring time leaves the default of 25.
    active = true;
    String[] args = value.split(",");
    name = args[0];
    try {
      ringTime = Integer.parseInt(args[1]);
    } catch (NumberFormatException e) {
    }
    pressOne = Converters.parseBoolean(args[2]);
  }

  /**
   * Copy Constructor
   *
   * @param other Other Ring Group Element
   */
  public RingGroupElement(RingGroupElement other) {
    copy(other);
  }

  // Methods

  /**
   * Copy the values from another element
   *
   * @param other Other record
   */
  public void copy(RingGroupElement other) {
    active = other.active;
    name = other.name;
    ringTime = other.ringTime;
    pressOne = other.pressOne;
    title = other.title;
  }

  /**
   * Ensure title is correct
   */
  public void updateTitle() {
    if (name.startsWith("account:")) {
      // 8 is the length of "account:"; below, 4 is the length of "sip:" and "fwd:". The suffix
      // must parse as an int there.
      String id = name.substring(8);
      if (id.equals(SystemTypes.getInstance().callAccounts.getMainAccount().key)) {
        title = "Main Account";
      } else {
        SubAccount a = (SubAccount) SystemTypes.getInstance().subAccounts.getObjectByName(id);
        // If the id is neither the main account nor a known sub-account, the title keeps its
        // previous value before the prefix is added.
        if (a != null) {
          title = a.description;
          if (title.length() == 0) {
            title = a.name;
          }
        }
      }
      title = "Account: " + title;
    } else if (name.startsWith("sip:")) {
      int id = Integer.parseInt(name.substring(4));
      title = "URI: " + SystemTypes.getInstance().uris.find(id);
    } else if (name.startsWith("fwd:")) {
      int id = Integer.parseInt(name.substring(4));
      title = "Fwd: " + SystemTypes.getInstance().forwards.find(id);
    }

  }

  /**
   * Returns a sub-title summary of the ring time
   *
   * @return Summary string
   */
  public String getSummary() {
    String sp = "";
    // Single-digit times get a trailing pad so summaries line up. For example, 5 gives "5s " and
    // 25 gives "25s".
    if (ringTime < 10) {
      sp = " ";
    }
    return Msg.format("   Ring Time: %0s%1     Press 1: %2", ringTime, sp, Converters.getYesNo(pressOne));
  }

  /**
   * Returns the comma-separated value string
   */
  public String toString() {
    // This produces the same three-field form the String constructor parses.
    return Msg.format("%0,%1,%2", name, ringTime, Converters.getBoolean(pressOne));
  }

}
