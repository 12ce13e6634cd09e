// Stand-in for Google Play services' ProviderInstaller update task (Play services are not rebuilt). With no
// Play services on the device the security provider cannot be updated: the listener hears that the update
// failed because Play services are missing, as it would from Play services.
package app.vpn;

import android.content.Context;
import android.os.AsyncTask;

public final class ProviderUpdateTask extends AsyncTask<Void, Void, Integer>
{
	private final ProviderUpdate.Listener listener;

	public ProviderUpdateTask(Context context, ProviderUpdate.Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		return ProviderUpdate.SERVICE_MISSING;
	}

	@Override
	protected void onPostExecute(Integer errorCode)
	{
		listener.onUpdateFailed(errorCode, null);
	}
}
