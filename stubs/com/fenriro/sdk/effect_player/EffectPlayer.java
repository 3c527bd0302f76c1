// Stand-in for the SDK's native effect engine, which this project does not hold: it keeps the
// loaded effect, takes JS calls, and passes each frame's pixels through unchanged.
package com.fenriro.sdk.effect_player;

import com.fenriro.sdk.types.FullImageData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EffectPlayer {
    private final EffectPlayerConfiguration configuration;
    private final List<String> jsCalls = new ArrayList<>();
    private String effect;

    private EffectPlayer(EffectPlayerConfiguration configuration) {
        this.configuration = configuration;
    }

    public EffectPlayerConfiguration getConfiguration() {
        return configuration;
    }

    public synchronized void loadEffect(String path) {
        effect = path;
    }

    public synchronized void unloadEffect() {
        effect = null;
    }

    /** The loaded effect's path, or null. */
    public synchronized String getEffect() {
        return effect;
    }

    public synchronized void callJsMethod(String method, String param) {
        jsCalls.add(method + "(" + param + ")");
    }

    /** The JS calls taken so far, as method(param). */
    public synchronized List<String> getJsCalls() {
        return new ArrayList<>(jsCalls);
    }

    /** Returns the frame's pixels unchanged, in a buffer of their own. */
    public ByteBuffer processImage(FullImageData input, ProcessImageParams params) {
        final ByteBuffer source = input.pixels.duplicate();
        source.rewind();
        final ByteBuffer output = ByteBuffer.allocateDirect(source.remaining());
        output.put(source).rewind();
        return output;
    }

    public static final class CppProxy {
        private CppProxy() {
        }

        public static EffectPlayer create(EffectPlayerConfiguration configuration) {
            return new EffectPlayer(configuration);
        }
    }
}
