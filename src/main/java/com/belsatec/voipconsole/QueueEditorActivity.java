/*
 * Edits one queue through shared preferences. onCreate binds the editor to the queue on top of
 * QueueActivity.stack and installs a QueueEditorFragment. writePreferences seeds preference keys
 * from that queue, and readPreferences copies the edited values back into the same object. Every
 * key passes through the queue's addExt, so both directions must use identical base names. Both
 * methods act on whatever queue is on top of the stack when called, so if the top changes in
 * between they touch a different queue.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class QueueEditorActivity extends EditorActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When the base class sets restart, setup stops here, leaving the title, type fields and
		// fragment unset.
		if (restart)
			return;

		setTitle("Edit Queue");

		typeName = "Queue";
		// Requires the queue being edited to be on the stack before this activity starts.
		typeID = QueueActivity.stack.peek().id;
		menuID = R.menu.standard_context_with_speaker;

		createFragment(new QueueEditorFragment());
	}

	/**
	 * Writes only number, name, password, prefix and weight, with numbers stored as strings. Any
	 * other key that is absent falls back to the default given in readPreferences.
	 */
	@Override
	protected void writePreferences(SharedPreferences.Editor editor)
	{
		Queue queue = QueueActivity.stack.peek();
		editor.putString(queue.addExt("listQueueNumber"), Integer.toString(queue.queueNumber));
		editor.putString(queue.addExt("textQueueName"), queue.name);
		editor.putString(queue.addExt("textQueuePassword"), queue.password);
		editor.putString(queue.addExt("textQueuePrefix"), queue.callerIDPrefix);
		editor.putString(queue.addExt("listQueueWeight"), Integer.toString(queue.weight));
	}

	@Override
	protected void readPreferences(SharedPreferences prefs)
	{
		Queue queue = QueueActivity.stack.peek();
		// Each numeric field is stored as a string and parsed back with the helper matching its
		// list: time, minute or boolean.
		queue.queueNumber = parseTimeList(prefs.getString(queue.addExt("listQueueNumber"), "1"));
		queue.name = prefs.getString(queue.addExt("textQueueName"), "");
		// Language, music on hold, ring strategy and hold times are mapped back through reverseKey
		// on SystemTypes tables. Recordings use reverse, defaulting to "<None>".
		queue.language = SystemTypes.getInstance().languages.reverseKey(prefs.getString(queue.addExt("listQueueLanguage"), "en"));
		queue.password = prefs.getString(queue.addExt("textQueuePassword"), "");
		queue.callerIDPrefix = prefs.getString(queue.addExt("textQueuePrefix"), "");
		queue.joinAnnouncement = SystemTypes.getInstance().recordings.reverse(prefs.getString(queue.addExt("listQueueJoinAnnouncement"), "<None>"));
		queue.weight = parseTimeList(prefs.getString(queue.addExt("listQueueWeight"), "1"));
		queue.agentAnnouncement = SystemTypes.getInstance().recordings.reverse(prefs.getString(queue.addExt("listQueueAgentAnnouncement"), "<None>"));
		queue.reportHoldTime = parseBoolean(prefs.getString(queue.addExt("listQueueReport"), "false"));
		queue.memberDelay = parseTimeList(prefs.getString(queue.addExt("listQueueDelay"), "0"));
		queue.musicOnHold = SystemTypes.getInstance().musicOnHold.reverseKey(prefs.getString(queue.addExt("listQueueMusic"), ""));
		queue.maxWaitTime = parseMinuteList(prefs.getString(queue.addExt("listQueueMaxWait"), "0"));
		queue.maxCallers = parseTimeList(prefs.getString(queue.addExt("listQueueMaxCallers"), "0"));
		// Stored lowercased, so the default "No" becomes "no".
		queue.joinWhenEmpty = prefs.getString(queue.addExt("listQueueJoinWhenEmpty"), "No").toLowerCase();
		queue.leaveWhenEmpty = prefs.getString(queue.addExt("listQueueLeaveWhenEmpty"), "No").toLowerCase();
		// With no saved value, the default is the name of the first ring strategy in the table.
		queue.ringStrategy = SystemTypes.getInstance().ringStrategies.reverseKey(prefs.getString(queue.addExt("listQueueRingStrategy"), SystemTypes.getInstance().ringStrategies.getValue(0).name));
		queue.ringInUse = parseBoolean(prefs.getString(queue.addExt("listQueueRingInUse"), "No"));
		queue.wrapUpTime = parseTimeList(prefs.getString(queue.addExt("listQueueWrapUpTime"), "0"));
		queue.voiceAnnouncement = SystemTypes.getInstance().recordings.reverse(prefs.getString(queue.addExt("listQueueVoiceAnnouncement"), "<None>"));
		queue.frequency = parseMinuteList(prefs.getString(queue.addExt("listQueueFrequency"), "0"));
		queue.announcePosition = parseMinuteList(prefs.getString(queue.addExt("listQueuePositionFrequency"), "0"));
		queue.announceRound = parseTimeList(prefs.getString(queue.addExt("listQueueAnnounceRound"), "0"));
		queue.holdTimes = SystemTypes.getInstance().estHoldTimes.reverseKey(prefs.getString(queue.addExt("listQueueEstHoldTime"), "No"));
		queue.thankYou = parseBoolean(prefs.getString(queue.addExt("listQueueThankYou"), "No"));
		// The routing fields are read by Converters.getRouting from the key rather than by
		// getString.
		queue.timeout = Converters.getRouting(prefs, queue.addExt("listQueueTimeout"));
		queue.full = Converters.getRouting(prefs, queue.addExt("listQueueFull"));
		queue.joinEmpty = Converters.getRouting(prefs, queue.addExt("listQueueJoinEmpty"));
		queue.leaveEmpty = Converters.getRouting(prefs, queue.addExt("listQueueLeaveEmpty"));
		queue.joinAvailable = Converters.getRouting(prefs, queue.addExt("listQueueJoinAvailable"));
		queue.leaveAvailable = Converters.getRouting(prefs, queue.addExt("listQueueLeaveAvailable"));
		// Agent ring timeout defaults to "5", unlike the other time lists, which default to "0" or
		// "1".
		queue.agentRingTime = parseTimeList(prefs.getString(queue.addExt("listQueueAgentRingTimeout"), "5"));
		queue.retryTimer = parseTimeList(prefs.getString(queue.addExt("listQueueRetryTimer"), "0"));
		// Estimated hold time values of the form "yes,..." are stored as "once"
		if (queue.holdTimes.startsWith("yes,"))
			queue.holdTimes = "once";
	}
}
