/*
 * Stand-in for OpenAL4Android's Source (see SoundEnv): plays its buffer through SoundPool once the
 * sample is loaded, pitch as the rate (0.5 to 2) and gain as the volume (0 to 1).
 */
package org.pielot.openal;

public class Source {
    private final SoundEnv env;
    final int sampleId;
    private float pitch = 1f;
    private float gain = 1f;
    private boolean isLoaded;
    private Boolean pendingLoop;

    Source(SoundEnv env, int sampleId) {
        this.env = env;
        this.sampleId = sampleId;
    }

    public void setPitch(float pitch) {
        this.pitch = Math.max(0.5f, Math.min(2f, pitch));
    }

    public void setGain(float gain) {
        this.gain = Math.max(0f, Math.min(1f, gain));
    }

    public void play(boolean loop) {
        if (isLoaded) {
            env.soundPool.play(sampleId, gain, gain, 1, loop ? -1 : 0, pitch);
        } else {
            pendingLoop = loop;
        }
    }

    void loaded() {
        isLoaded = true;
        if (pendingLoop != null) {
            play(pendingLoop);
            pendingLoop = null;
        }
    }
}
