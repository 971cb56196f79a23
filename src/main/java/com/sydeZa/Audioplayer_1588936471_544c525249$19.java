package com.sydeZa;

import android.widget.Toast;

final class  Audioplayer_1588936471_544c525249$19
	implements Runnable
{
	/* package */ final Audioplayer_1588936471_544c525249 outer;

	/* package */ Audioplayer_1588936471_544c525249$19( final Audioplayer_1588936471_544c525249 outer ) 
	{
		this.outer = outer;
	}
	
	/**
	 * Removes dialog 3 and shows an error toast, with outer as the Context.
	 */
	@Override
	public final void run()
    {
    	outer.removeDialog(3);
         Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
