package com.belsatec.voipconsole;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a file as 8 kHz mono 16-bit PCM in a RIFF/WAVE file: prepare writes
 * the 44-byte header with zero sizes, a reader thread appends the samples while recording, and
 * stop writes the real sizes into the header. No method throws: a failure sets the state to
 * ERROR, and the later calls then do nothing.
 */
public class AudioRecorder {

	private enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

	private static final int SAMPLE_RATE = 8000;
	private static final short CHANNELS = 1;
	private static final short BITS_PER_SAMPLE = 16;
	private static final int HEADER_SIZE = 44;

	private volatile State state = State.INITIALIZING;
	private String filePath = null;

	private AudioRecord audioRecord = null;
	private RandomAccessFile file = null;
	private Thread reader = null;
	private int bufferSize = 0;
	/**
	 * Bytes of PCM written after the header. Only the reader thread writes it while recording.
	 */
	private int payloadSize = 0;

	/**
	 * Callers pass false, for the uncompressed WAV that the recordings job uploads.
	 */
	public static AudioRecorder getInstanse(Boolean compressed) {
		return new AudioRecorder();
	}

	public void setOutputFile(String path) {
		if (state == State.INITIALIZING) filePath = path;
	}

	/**
	 * Opens the output and the audio source. Any earlier file of the same name is replaced.
	 */
	public void prepare() {
		if (state != State.INITIALIZING || filePath == null) {
			state = State.ERROR;
			return;
		}
		try {
			int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// At least a fifth of a second of samples; getMinBufferSize is negative on error.
			bufferSize = Math.max(minSize, SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8 / 5);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				Msg.print("AudioRecorder: the microphone could not be opened");
				state = State.ERROR;
				return;
			}
			File out = new File(filePath);
			if (out.exists()) out.delete();
			file = new RandomAccessFile(out, "rw");
			payloadSize = 0;
			writeHeader();
			state = State.READY;
		}
		catch (Exception e) {
			Msg.print("AudioRecorder prepare: %0", e.getMessage());
			closeFile();
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY) {
			state = State.ERROR;
			return;
		}
		try {
			audioRecord.startRecording();
			state = State.RECORDING;
			reader = new Thread(new Runnable() {
				@Override
				public void run() {
					readSamples();
				}
			}, "AudioRecorder");
			reader.start();
		}
		catch (Exception e) {
			Msg.print("AudioRecorder start: %0", e.getMessage());
			state = State.ERROR;
		}
	}

	/**
	 * Runs on the reader thread until stop changes the state.
	 */
	private void readSamples() {
		byte[] buffer = new byte[bufferSize];
		while (state == State.RECORDING) {
			int count = audioRecord.read(buffer, 0, buffer.length);
			if (count <= 0) {
				// An error code, or nothing yet: wait a little rather than spin.
				try { Thread.sleep(10); } catch (InterruptedException e) { return; }
				continue;
			}
			try {
				file.write(buffer, 0, count);
				payloadSize += count;
			}
			catch (IOException e) {
				Msg.print("AudioRecorder write: %0", e.getMessage());
				state = State.ERROR;
			}
		}
	}

	/**
	 * Ends the recording. The header then gets the sizes of what was written and the file is
	 * closed, so it is complete when this returns.
	 */
	public void stop() {
		if (state != State.RECORDING && !(state == State.ERROR && reader != null)) return;
		boolean failed = state == State.ERROR;
		state = State.STOPPED;
		try {
			audioRecord.stop();
			if (reader != null) {
				reader.join();
				reader = null;
			}
			writeSizes();
			closeFile();
		}
		catch (Exception e) {
			Msg.print("AudioRecorder stop: %0", e.getMessage());
			failed = true;
		}
		if (failed) state = State.ERROR;
	}

	public void release() {
		if (state == State.RECORDING) stop();
		closeFile();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void closeFile() {
		if (file == null) return;
		try {
			file.close();
		}
		catch (IOException e) {
			Msg.print("AudioRecorder close: %0", e.getMessage());
		}
		file = null;
	}

	/**
	 * The canonical 44-byte PCM header. Both sizes are zero until writeSizes runs.
	 */
	private void writeHeader() throws IOException {
		file.setLength(0);
		file.writeBytes("RIFF");
		file.writeInt(0);
		file.writeBytes("WAVE");
		file.writeBytes("fmt ");
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short) 1));
		file.writeShort(Short.reverseBytes(CHANNELS));
		file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		file.writeInt(Integer.reverseBytes(SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8));
		file.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
		file.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
		file.writeBytes("data");
		file.writeInt(0);
	}

	/**
	 * RIFF sizes are little-endian: the RIFF chunk size at offset 4, the data size at offset 40.
	 */
	private void writeSizes() throws IOException {
		if (file == null) return;
		file.seek(4);
		file.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + payloadSize));
		file.seek(40);
		file.writeInt(Integer.reverseBytes(payloadSize));
	}
}
