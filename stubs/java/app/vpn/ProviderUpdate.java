// Stand-in for Google Play services' ProviderInstaller (Play services are not rebuilt): the listener of an
// update of the security provider.
package app.vpn;

import android.content.Intent;

public final class ProviderUpdate
{
	/** The Play services error code for "Play services are missing". */
	static final int SERVICE_MISSING = 1;

	private ProviderUpdate()
	{
	}

	public interface Listener
	{
		void onUpdated();

		void onUpdateFailed(int errorCode, Intent recoveryIntent);
	}
}
