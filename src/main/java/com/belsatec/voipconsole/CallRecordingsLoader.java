package com.belsatec.voipconsole;

public class CallRecordingsLoader extends LoaderBase {

	public CallRecordingsLoader(ViewActivity parent, boolean force) {
		super(parent, force, true);

		// The recordings screen fills its list from this shared collection.
		collection = SystemTypes.getInstance().callRecordings;
	}

	@Override
	protected void executeTask(boolean reset) {
		collection.newTask();
		// Recordings of every account in the current chunk, from and to inclusive.
		collection.addParam("account", "all");
		collection.addParam("date_from", Converters.convertDateToVoIPString(from));
		collection.addParam("date_to", Converters.convertDateToVoIPString(to));
		collection.request(this, reset);
	}
}
