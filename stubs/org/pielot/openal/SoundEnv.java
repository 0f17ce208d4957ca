/*
 * Stand-in for OpenAL4Android's SoundEnv (no registry serves it; a sound renderer), with only what
 * the app calls. It hands the work to Android's SoundPool: a buffer is a copy of "<name>.wav" from
 * the app's files, a source plays it at its pitch (the rate) and gain (the volume).
 */
package org.pielot.openal;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SoundEnv {

    private static SoundEnv instance;

    private final Context context;
    final SoundPool soundPool;
    private final Map<Integer, Source> loading = new HashMap<Integer, Source>();

    @SuppressWarnings("deprecation")
    private SoundEnv(Context context) {
        this.context = context;
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                Source source = loading.remove(sampleId);
                if (source != null && status == 0) {
                    source.loaded();
                }
            }
        });
    }

    public static synchronized SoundEnv getInstance(Context context) {
        if (instance == null) {
            instance = new SoundEnv(context.getApplicationContext());
        }
        return instance;
    }

    /** Reads "<name>.wav" from the app's files now, so the file may be deleted afterwards. */
    public Buffer addBuffer(String name) throws IOException {
        File copy = new File(context.getCacheDir(), "openal-" + name + ".wav");
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), name + ".wav"));
             OutputStream out = new FileOutputStream(copy)) {
            byte[] bytes = new byte[8192];
            for (int n; (n = in.read(bytes)) > 0; ) {
                out.write(bytes, 0, n);
            }
        }
        return new Buffer(copy.getPath());
    }

    public Source addSource(Buffer buffer) {
        Source source = new Source(this, soundPool.load(buffer.path, 1));
        loading.put(source.sampleId, source);
        return source;
    }
}
