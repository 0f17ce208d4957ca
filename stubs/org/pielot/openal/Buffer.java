/* Stand-in for OpenAL4Android's Buffer (see SoundEnv): the sound file a source plays. */
package org.pielot.openal;

public class Buffer {
    final String path;

    Buffer(String path) {
        this.path = path;
    }
}
