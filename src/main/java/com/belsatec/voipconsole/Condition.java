package com.belsatec.voipconsole;

/**
 * The condition object.
 */
public class Condition extends ElementBase {

    public int startHour = 0;
    public int startMinute = 0;
    public String startDOW = "*";
    public int endHour = 0;
    public int endMinute = 0;
    public String endDOW = "*";

    /**
     * Constructor.
     */
    public Condition() {
        super();
    }

    /**
     * Constructor.
     *
     * @param isNew Whether the condition is newly added (true) or not.
     */
    public Condition(boolean isNew){
        super(isNew);
    }

    /**
     * Copy constructor.
     *
     * @param original The original.
     */
    public Condition(Condition original){
        copy(original);
    }

    /**
     * Copy another one into me.
     *
     * @param original The original.
     */
    public void copy(Condition original){
        super.copy(original);
        this.startHour = original.startHour;
        this.startMinute = original.startMinute;
        this.startDOW = original.startDOW;
        this.endHour = original.endHour;
        this.endMinute = original.endMinute;
        this.endDOW = original.endDOW;
    }

    /**
     * Get the start time.
     *
     * @return The start time.
     */
    public String getStartTime(){
        // Adding 100 then dropping the first digit zero-pads the minute to two digits, e.g. 5
        // gives "105" then "05"; the hour is not padded.
        return Msg.format("%0:%1",
                Integer.toString(startHour),
                Integer.toString(100 + startMinute).substring(1));
    }

    /**
     * Get the end time.
     *
     * @return The end time.
     */
    public String getEndTime(){
        return Msg.format("%0:%1",
                Integer.toString(endHour),
                Integer.toString(100 + endMinute).substring(1));
    }

    /**
     * Get string representation.
     *
     * @return The string representation.
     */
    @Override
    public String toString() {
        // All-zero times mean no time restriction, the same test as isAnytime; only the day fields
        // can still narrow it.
        if (startHour == 0 && startMinute == 0 && endHour == 0 && endMinute == 0){
            if (startDOW.equals("*") && endDOW.equals("*")){
                return "Anytime";
            } else {
                return Msg.format("Anytime %0 to %1",
                        SystemTypes.getInstance().daysOfWeek.find(startDOW),
                        SystemTypes.getInstance().daysOfWeek.find(endDOW));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getStartTime());
        if (!startDOW.equals("*")){
            sb.append(" (");
            sb.append(SystemTypes.getInstance().daysOfWeek.find(startDOW));
            sb.append(")");
        }
        sb.append(" to ");
        sb.append(getEndTime());
        if (!endDOW.equals("*")){
            sb.append(" (");
            sb.append(SystemTypes.getInstance().daysOfWeek.find(endDOW));
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Get start minutes.
     *
     * @return The start minutes.
     */
    public int getStartMinutes(){
        // Minutes from the start of a week-long scale, with "*" as day 0 and Sunday to Saturday as
        // 1 to 7; e.g. Monday 9:30 is 2*1440 + 570 = 3450.
        return (getDOWNumber(startDOW) * 24 * 60) +
                (startHour * 60) + startMinute;
    }

    /**
     * Get end minutes.
     *
     * @return The end minutes.
     */
    public int getEndMinutes(){
        // Anytime always spans the whole week (10080), even when start or end days are set.
        if (isAnytime()) return 7 * 24 * 60; // Whole week
        return (getDOWNumber(endDOW) * 24 * 60) +
                (endHour * 60) + endMinute;
    }

    /**
     * Get number of day of week.
     *
     * @param dow The day of week.
     * @return The number of day of week.
     */
    private int getDOWNumber(String dow){
        // Matching ignores case; "*" and any other unrecognised value give 0.
        if (dow.equalsIgnoreCase("sun")) return 1;
        else if (dow.equalsIgnoreCase("mon")) return 2;
        else if (dow.equalsIgnoreCase("tue")) return 3;
        else if (dow.equalsIgnoreCase("wed")) return 4;
        else if (dow.equalsIgnoreCase("thu")) return 5;
        else if (dow.equalsIgnoreCase("fri")) return 6;
        else if (dow.equalsIgnoreCase("sat")) return 7;
        else return 0; // Every day of week
    }

    /**
     * Check if the condition is set up as unconditional.
     *
     * @return Whether unconditional (true) or not.
     */
    public boolean isUnconditional(){
        // Needs wildcard days as well, since an anytime condition can still be limited to certain
        // days.
        return (this.isAnytime() &&
                this.startDOW.equals("*") &&
                this.endDOW.equals("*"));
    }

    /**
     * Check if the time is anytime.
     *
     * @return Whether anytime (true) or not.
     */
    public boolean isAnytime(){
        return (startHour == 0 && startMinute == 0 && endHour == 0 && endMinute == 0);
    }

}
