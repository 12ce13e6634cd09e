/*
 * Methods share a name per group, and Java picks an overload from the static types of the two
 * state arguments, so each state class needs its own overload of o, M or h. Step methods change
 * only their first argument; the second is never read.
 */
package app.vpn;

/**
 * Helpers of the hidden-string routines that the code hangs on library or other classes only for
 * decoding (PreferenceScreen.M, ListPreference.e.K, Purchase.h, GoogleApiActivity.o,
 * EmojiCompatInitializer.d.q, WindowInsetsCompat$Impl28$$ExternalSyntheticApiModelOutline1.T,
 * AppCore$Callback$1.step, ByteDecoder's and CipherKeys' decoder members, OpenVpnConnection.decode),
 * in their smallest compilable form. A step advances the index its callers' loops test by what one
 * pass reads; a value helper gives back its first argument. None of them decodes anything.
 */
public final class DecoderForms {

    // GoogleApiActivity.o
    public static void o(ByteCursor a, ByteCursor b) { a.index++; }

    /**
     * Raises index and position together, e.g. 3 and 3 become 4 and 4, so the two stay equal if
     * they start equal; the DecodeState overload and h(DecodeCursor, DecodeCursor) do the same.
     */
    public static void o(DecodeCursor a, DecodeCursor b) { a.index++; a.position++; }

    public static void o(DecodeState a, DecodeState b) { a.index++; a.position++; }

    public static void o(DecodeState2 a, DecodeState2 b) { a.index++; }

    public static void o(IndexCursor a, IndexCursor b) { a.index++; }

    // PreferenceScreen.M
    public static void M(CharCipherState a, CharCipherState b) { a.index++; }

    public static void M(CharCursor a, CharCursor b) { a.index++; }

    public static void M(CipherState a, CipherState b) { a.index++; }

    public static void M(DecodeState a, DecodeState b) { a.index++; }

    public static void M(DecodeState3 a, DecodeState3 b) { a.index++; }

    public static void M(KeyState a, KeyState b) { a.index++; }

    /**
     * Moves position rather than index, as the KeyedCursor and XorCursor overloads also do.
     */
    public static void M(KeyedCipherState a, KeyedCipherState b) { a.position++; }

    public static void M(KeyedCursor a, KeyedCursor b) { a.position++; }

    public static void M(LongState a, LongState b) { a.index++; }

    public static void M(MaskState a, MaskState b) { a.index++; }

    public static void M(SeedCursor a, SeedCursor b) { a.index++; }

    public static void M(XorCursor a, XorCursor b) { a.position++; }

    // Purchase.h
    public static void h(CipherCursor a, CipherCursor b) { a.index++; }

    /**
     * count and value rise together, e.g. 0 and 5 become 1 and 6.
     */
    public static void h(Counter a, Counter b) { a.count++; a.value++; }

    public static void h(DecodeCursor a, DecodeCursor b) { a.index++; a.position++; }

    // AppCore$Callback$1.step
    public static void step(PairCursor a, PairCursor b) { a.index += 2; }

    // ListPreference.e.K
    public static char K(char a, char b) { return a; }

    // EmojiCompatInitializer.d.q
    public static char q(char a, int b) { return a; }

    // WindowInsetsCompat$Impl28$$ExternalSyntheticApiModelOutline1.T
    public static char T(int a, char b) { return (char) a; }

    // ByteDecoder.INSTANCE.decode, ByteDecoder.ByteMapper.map, ByteDecoder.PageChangeListener.mapByte
    public static byte decode(byte a) { return a; }

    public static byte map(byte a) { return a; }

    public static byte mapByte(byte a) { return a; }

    // CipherKeys.transform, CipherKeys.decode, CipherKeys.decodeKey
    public static int transform(int a) { return a; }

    public static int decode(int a) { return a; }

    public static int decodeKey(int a) { return a; }

    // OpenVpnConnection.decode: a decoder with no body in the tree; it gives an empty string.
    public static String decode(int length, int offset, char key) { return ""; }
}
