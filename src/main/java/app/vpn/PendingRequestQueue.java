/*
 * Keeps an ordered list of EventBatch objects, a cached total of their event counts and a flag
 * that marks unsaved changes. enqueue and remove change the list, set the flag and recount the
 * total. serialize turns the list into Base64 text using Java serialization, and restore reads
 * that text back into the list; both clear the flag. Every public method that logs first builds
 * its tag with decryptString from TAG_DATA and _encodedKeys, and the static initializer sets those
 * keys when the class loads.
 */
package app.vpn;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.Locale;

public final class PendingRequestQueue {
  
  /* Encrypted log tag, decoded by decryptString */
  private static final int[] TAG_DATA = {-950983503, -824033124, -81763225, 2140284886, 1122897648, -1259563254, -1563477680, -293023561,
      -2000529132, -1108758894, 997385684, 1046454022, 1543013545, 1044085964};
  
  /**
   * Batches stay in insertion order, so peekFirst returns the oldest batch.
   */
  private final LinkedList<EventBatch> pending = new LinkedList<EventBatch>();
  /**
   * Cached sum of getEventCount over every batch, rebuilt by recount; for example, batches holding
   * 3 and 5 events give 8.
   */
  private int totalEvents = 0;
  
  /**
   * Set by enqueue and remove, and cleared by restore and serialize, so isDirty reports whether
   * the list changed since it was last loaded or saved.
   */
  private boolean dirty = false;
  
  
  public void enqueue(EventBatch batch) {
    dirty = true;
    // finish runs before the batch joins the list, so recount reads the finished batch's count.
    batch.finish();
    pending.add(batch);
    recount();
    
    Object[] decrypted = new Object[1];
    // TAG_DATA holds 14 ints, which yield 28 chars, and only the first 27 form the tag.
    decryptString(TAG_DATA, 27, decrypted);
    final String TAG = ((String) decrypted[0]).intern();
    Logger3.logDebug(TAG, String.format(Locale.US, "Added pending request to the queue (now has %d events)", totalEvents));
  }
  
  
  public boolean remove(EventBatch batch) {
    dirty = true;
    // LinkedList.remove drops only the first equal element and returns false if none matches, but
    // the dirty flag is set either way.
    boolean retval = pending.remove(batch);
    recount();
    
    Object[] decrypted = new Object[1];
    decryptString(TAG_DATA, 27, decrypted);
    final String TAG = ((String) decrypted[0]).intern();
    Logger3.logDebug(TAG, String.format(Locale.US, "Removed pending request from the queue (now has %d events)", totalEvents));
    return retval;
  }
  
  
  public int size() {
    return pending.size();
  }
  
  public EventBatch peekFirst() {
    // getFirst throws NoSuchElementException on an empty list, so callers should check size first.
    return pending.getFirst();
  }
  
  /**
   * Rescans the whole list rather than adjusting the total, which keeps it correct after any mix
   * of adds, removes and restores.
   */
  private void recount() {
    totalEvents = 0;
    for (EventBatch eb : pending) {
      totalEvents += eb.getEventCount();
    }
  }
  
  public int getTotalEvents() {
    return totalEvents;
  }
  
  public boolean isDirty() {
    return dirty;
  }
  
  
  /*
   * Restore the queue with pending requests from a Base64-encoded serialized list
   */
  public void restore(String src) {
    Object[] decrypted = new Object[1];
    decryptString(TAG_DATA, 27, decrypted);
    final String TAG = ((String) decrypted[0]).intern();
    // An empty string leaves both the list and the dirty flag untouched; a null src throws at
    // isEmpty.
    if (src.isEmpty()) {
      return;
    }
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(src, Base64.DEFAULT)));
      @SuppressWarnings("unchecked")
      LinkedList<EventBatch> l = (LinkedList<EventBatch>) ois.readObject();
      // Restored batches are appended after any already queued; the list is not cleared first.
      pending.addAll(l);
      recount();
      
    } catch (Exception e) {
      // Bad Base64, an unreadable stream or a failed cast is logged here instead of thrown.
      Logger3.logError(TAG, e.toString());
      Logger3.logError(TAG, Log.getStackTraceString(e));
    } finally {
      try {
        if (ois != null) {
          ois.close();
        }
      } catch (IOException ex) {
        Logger3.logError(TAG, ex.toString());
        Logger3.logError(TAG, Log.getStackTraceString(ex));
      }
    }
    dirty = false;
  }
  
  
  /*
   * Serialize the pending requests into a Base64-encoded string
   */
  public String serialize() {
    Object[] decrypted = new Object[1];
    decryptString(TAG_DATA, 27, decrypted);
    final String TAG = ((String) decrypted[0]).intern();
    // On a write failure the empty string is returned, which restore treats as nothing to load.
    String retval = "";
    ObjectOutput out = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      out = new ObjectOutputStream(bos);   
      out.writeObject(pending);
      byte[] b = bos.toByteArray();
      retval = Base64.encodeToString(b, Base64.DEFAULT);
    } catch (IOException e) {
      Logger3.logError(TAG, e.toString());
      Logger3.logError(TAG, Log.getStackTraceString(e));
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException ex) {
        Logger3.logError(TAG, ex.toString());
        Logger3.logError(TAG, Log.getStackTraceString(ex));
      }
    }
    dirty = false;
    return retval;
  }
  
  
/*
 * Decrypts an obfuscated string of the given length into out[0]
 */
private static void decryptString(int[] data, int length, Object[] out) {
	// Each pair of ints is split into four 16-bit chars and run through 16 rounds of XOR with
	// roundKeys and a round function. A final swap and XOR with keys 16 and 17 follow, and four
	// output chars are written per pair.
	CipherState2 state = new CipherState2();
	char[] block = new char[4];
	char[] chars = new char[data.length * 2];

	// only the length of this decoded copy is used
	int[] sizing = _encodedKeys;
	if (sizing != null) {
		int[] decoded = new int[sizing.length];
		for (int k = 0; k < sizing.length; k++) {
			decoded[k] = DecoderForms.decodeKey(sizing[k]);
		}
		sizing = decoded;
	}
	int keyCount = sizing.length;
	int[] roundKeys = new int[keyCount];

	int[] keys = _encodedKeys;
	if (keys != null) {
		int[] decoded = new int[keys.length];
		for (int k = 0; k < keys.length; k++) {
			decoded[k] = DecoderForms.decodeKey(keys[k]);
		}
		keys = decoded;
	}
	System.arraycopy(keys, 0, roundKeys, 0, keyCount);

	state.index = 0;
	while (state.index < data.length) {
		block[0] = (char) (data[state.index] >> 16);
		block[1] = (char) data[state.index];
		block[2] = (char) (data[state.index + 1] >> 16);
		block[3] = (char) data[state.index + 1];
		state.left = (block[0] << 16) + block[1];
		state.right = (block[2] << 16) + block[3];
		CipherState2.updateKeys(roundKeys);
		for (int round = 0; round < 16; round++) {
			state.left ^= roundKeys[round];
			int next = CipherRound.apply(state, CipherState2.roundFunction(state.left), state, state);
			state.left = state.right;
			state.right = next;
		}
		// Swapping the halves after the rounds undoes the exchange made by the last round.
		int swap = state.left;
		state.left = state.right;
		state.right = swap;
		state.right ^= roundKeys[16];
		state.left ^= roundKeys[17];
		block[0] = (char) (state.left >>> 16);
		block[1] = (char) state.left;
		block[2] = (char) (state.right >>> 16);
		block[3] = (char) state.right;
		CipherState2.updateKeys(roundKeys);
		chars[state.index * 2] = block[0];
		chars[state.index * 2 + 1] = block[1];
		chars[state.index * 2 + 2] = block[2];
		chars[state.index * 2 + 3] = block[3];
		CipherStep.Counter.advance(state, state);
	}
	// Cuts the output to length, dropping any trailing chars from the last pair.
	out[0] = new String(chars, 0, length);
}

/**
 * Stays null until the static block runs, and decryptString needs it set.
 */
private static int[] _encodedKeys;

static void initKeys() {
	_encodedKeys = (new int[] { -71428654, 191586604, -1551762413, 713643343, -639647635, 678425489, -939731514, 216030439, 163070639,
			1081712625, -1604523744, 824785070, 1129521628, 1497422749, 2017515170, -484130877, 596134583, -1340283286 });
}

static {
	PendingRequestQueue.initKeys();
}
}
