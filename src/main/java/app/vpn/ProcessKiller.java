/*
 * Shuts down a VpnService2's process thread. It waits up to 3.5 seconds for the thread, destroys
 * the child process if the thread is still alive, and then waits without a limit. Once the thread
 * is gone it calls VpnService2.stopProcess, and it always finishes by sending message 14 to the
 * service handler. Log lines reach AppLog.sink only when a sink is set. Interruption is logged and
 * the interrupt flag restored before cleanup continues.
 */
package app.vpn;

import android.graphics.Color;
import android.view.ViewConfiguration;

import androidx.preference.PreferenceScreen;

final class ProcessKiller implements Runnable {
  private static long key = 1839288769170722977L;
  private VpnService2 owner;
  private java.lang.Process process;

  ProcessKiller(VpnService2 owner, java.lang.Process proc) {
    this.owner = owner;
    this.process = proc;
  }

  @Override
  public final void run() {
    // The thread is fetched from the owner on each use rather than cached in a local.
    if (VpnService2.getProcessThread(this.owner) != null) {
      try {
        VpnService2.getProcessThread(this.owner).join(3500L);
        if (VpnService2.getProcessThread(this.owner).isAlive()) {
          char[] encrypted = {'\u9c6a', '\u870c', '\uaaf2', '\uce40', '\uf117', '\u14e8', '\u385d', '\u231a',
              '\u469f', '\u6a6b', '\u8d3c', '\ub093', '\ud47a', '\uffd3'};
          Object[] out = new Object[1];
          decryptString(encrypted, Color.red(0) + 7001, out);
          String tag = ((String) out[0]).intern();
          AppLog.LogSink logger = AppLog.sink;
          if (logger != null) {
            logger.log(3, tag, "process thread stopping timeout --> kill the process");
          }
          java.lang.Process proc = this.process;
          if (proc != null) {
            // A null process skips destroy, and the unbounded join below still runs.
            proc.destroy();
          }
          // No timeout, so this blocks until the thread actually ends.
          VpnService2.getProcessThread(this.owner).join();
        }
        char[] encrypted = {'\u9c6a', '\u870c', '\uaaf2', '\uce40', '\uf117', '\u14e8', '\u385d', '\u231a',
            '\u469f', '\u6a6b', '\u8d3c', '\ub093', '\ud47a', '\uffd3'};
        Object[] out = new Object[1];
        decryptString(encrypted, 7001 - (ViewConfiguration.getMaximumFlingVelocity() >> 16), out);
        String tag = ((String) out[0]).intern();
        AppLog.LogSink logger = AppLog.sink;
        if (logger != null) {
          logger.log(3, tag, "Process thread join() done");
        }
      } catch (InterruptedException e) {
        char[] encrypted = {'\u9c6a', '\u870c', '\uaaf2', '\uce40', '\uf117', '\u14e8', '\u385d', '\u231a',
            '\u469f', '\u6a6b', '\u8d3c', '\ub093', '\ud47a', '\uffd3'};
        Object[] out = new Object[1];
        decryptString(encrypted, 7001 - (android.os.Process.myTid() >> 22), out);
        String tag = ((String) out[0]).intern();
        AppLog.LogSink logger = AppLog.sink;
        if (logger != null) {
          logger.log(3, tag, "Process thread join() interrupted");
        }
        // Catching InterruptedException clears the flag; setting it again lets code further up the
        // stack see the interrupt.
        Thread.currentThread().interrupt();
      }
      // Reached after both the normal and the interrupted path, but only when a process thread
      // existed.
      VpnService2.stopProcess(this.owner);
    }

    // Sent in every case, including when there was no process thread.
    VpnService2.getHandler(this.owner).sendEmptyMessage(14);
  }

  // Decodes each char with a seeded state and the class key
  private static void decryptString(char[] encrypted, int seed, Object[] out) {
    // Works in two passes. The first decodes each char through BitUtil.decode with the seeded
    // state and XORs it with a value derived from key. The second truncates each long to a char.
    // Each loop depends on DecoderForms.M advancing state.index, and index is reset to zero
    // between the passes.
    LongState state = new LongState();
    state.seed = seed;
    int length = encrypted.length;
    long[] values = new long[length];
    state.index = 0;

    while (state.index < encrypted.length) {
      values[state.index] = BitUtil.decode(encrypted[state.index], state, state) ^ (key ^ 0xafa20f2fd15dcc84L);
      DecoderForms.M(state, state);
    }

    char[] chars = new char[length];
    state.index = 0;

    while (state.index < encrypted.length) {
      chars[state.index] = (char) (int) values[state.index];
      DecoderForms.M(state, state);
    }

    out[0] = new String(chars);
  }
}
