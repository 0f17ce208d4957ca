/*
 * Records the microphone through MediaRecorder or, uncompressed, through AudioRecord. In that case
 * a background thread writes 100 ms chunks of little-endian samples to a WAV file. Calls go in the
 * order setOutputFile, prepare, start, stop, reset. prepare writes a header with zero sizes, the
 * thread appends samples and counts their bytes, and stop waits for the thread before rewriting
 * the header with the real size. The thread and getMaxAmplitude share the peak level through two
 * synchronized methods.
 */
package com.ixtanor.talkingpuppies.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into a file. Uncompressed: 16-bit mono PCM read with AudioRecord into a
 * WAV file (header written on prepare, sizes filled in on stop). Compressed: MediaRecorder's AMR in
 * a 3GP file. No checked exception leaves the methods: a failure is an IllegalStateException.
 */
public class ExtAudioRecorder {

    private static final int SAMPLE_RATE = 44100;
    private static final int HEADER_SIZE = 44;

    private final boolean compressed;
    private MediaRecorder mediaRecorder;
    private AudioRecord audioRecord;
    private RandomAccessFile wavFile;
    private String filePath;
    private Thread readThread;
    private volatile boolean recording;
    private int payloadSize;
    private int maxAmplitude;

    public static ExtAudioRecorder getInstanse(boolean compressed) {
        return new ExtAudioRecorder(compressed);
    }

    private ExtAudioRecorder(boolean compressed) {
        this.compressed = compressed;
        // MediaRecorder needs source, format and encoder set in this order before setOutputFile
        // and prepare.
        if (compressed) {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
    }

    public void setOutputFile(String path) {
        filePath = path;
        if (compressed) {
            mediaRecorder.setOutputFile(path);
        }
    }

    public void prepare() {
        try {
            if (compressed) {
                mediaRecorder.prepare();
                return;
            }
            // SAMPLE_RATE / 5 is 8820 bytes, which is 4410 16-bit samples or 100 ms. The buffer
            // therefore holds at least one chunk of the read loop, even where the reported minimum
            // is smaller.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not available");
            }
            wavFile = new RandomAccessFile(filePath, "rw");
            // setLength(0) drops what a longer earlier file left behind, and the zero-size header
            // reserves the 44 bytes that stop overwrites.
            wavFile.setLength(0);
            payloadSize = 0;
            wavFile.write(header(0));
        } catch (IOException e) {
            throw new IllegalStateException("recorder not prepared: " + filePath, e);
        }
    }

    public void start() {
        if (compressed) {
            mediaRecorder.start();
            return;
        }
        audioRecord.startRecording();
        recording = true;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] samples = new short[SAMPLE_RATE / 10];
                ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                while (recording) {
                    int read = audioRecord.read(samples, 0, samples.length);
                    if (read <= 0) {
                        continue;
                    }
                    int max = 0;
                    bytes.clear();
                    for (int i = 0; i < read; i++) {
                        // The chunk's peak is its largest absolute sample, so -32768 counts as
                        // 32768.
                        max = Math.max(max, Math.abs((int) samples[i]));
                        bytes.putShort(samples[i]);
                    }
                    heard(max);
                    try {
                        wavFile.write(bytes.array(), 0, read * 2);
                        payloadSize += read * 2;
                    } catch (IOException e) {
                        // A failed write ends the loop; stop still joins the thread and writes the
                        // header for the bytes stored so far.
                        recording = false;
                    }
                }
            }
        });
        readThread.start();
    }

    public void stop() {
        if (compressed) {
            mediaRecorder.stop();
            return;
        }
        recording = false;
        try {
            // Joining first makes the last chunk and payloadSize final before the header records
            // the size.
            readThread.join();
            audioRecord.stop();
            wavFile.seek(0);
            wavFile.write(header(payloadSize));
            wavFile.close();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("recording not finished: " + filePath, e);
        }
    }

    public void reset() {
        if (compressed) {
            mediaRecorder.reset();
            return;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private synchronized void heard(int level) {
        maxAmplitude = Math.max(maxAmplitude, level);
    }

    /** The largest sample level heard since the previous call, 0 when nothing new came. */
    public synchronized int getMaxAmplitude() {
        if (compressed) {
            return mediaRecorder.getMaxAmplitude();
        }
        // Reads and zeroes the peak in one synchronized step, so each level heard between calls is
        // reported once.
        int max = maxAmplitude;
        maxAmplitude = 0;
        return max;
    }

    private static byte[] header(int payloadSize) {
        ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8. For one second, with 88200 data bytes, it is
        // 88236 in an 88244-byte file.
        h.put("RIFF".getBytes()).putInt(36 + payloadSize).put("WAVE".getBytes());
        // The fmt chunk is 16 bytes: format 1 (PCM), one channel, 44100 samples a second, 88200
        // bytes a second, 2 bytes per sample frame, 16 bits.
        h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes()).putInt(payloadSize);
        return h.array();
    }
}
