package com.belsatec.voipconsole;

import java.util.GregorianCalendar;

/*-
 * One-off fetch of the call recordings between two dates, made by the call log when a call's
 * recording has no link yet. Reading the recordings adds their links (see CallRecordingCollection).
 */
public class CallRecordingsCollection extends CallRecordingCollection
{
    private GregorianCalendar from;
    private GregorianCalendar to;

    public CallRecordingsCollection(GregorianCalendar from, GregorianCalendar to)
    {
        super();

        this.from = from;
        this.to = to;
    }

    @Override
    public void addExtraParameters()
    {
        // Recordings of every account are asked for, as the call log lists calls of all accounts.
        addParam("account", "all");
        addParam("date_from", Converters.convertDateToVoIPString(this.from.getTime()));
        addParam("date_to", Converters.convertDateToVoIPString(this.to.getTime()));
        super.addExtraParameters();
    }
}
