/*
 * A static cache map sits beside one lookup method; the private constructor prevents instances.
 */
package app.vpn;

import java.util.HashMap;
import java.util.Map;

/**
 * Reflection lookups of CodeClipboard, cached by key. The class to look up is named only by hidden
 * data, which this project does not decode, so resolve finds no class (null).
 */
final class ClassResolver {
    /**
     * Keyed by Integer; resolve neither reads nor fills it.
     */
    static final Map<Integer, Object> methodCache = new HashMap<>();

    private ClassResolver() {
    }

    /**
     * The seed, length and key arguments do not affect the result.
     */
    static Object resolve(int seed, int length, char key) {
        return null;
    }
}
