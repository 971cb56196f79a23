package com.sydeZa;

/**
 * Forwards a loaded item together with its AudioItem to the outer class through access$2900.
 */
final class  Audioplayer_1588936471_544c525249$16
	implements PlaybackLoadTask.ItemLoadListener
{
	/* package */ final Audioplayer_1588936471_544c525249 outer;
	final	AudioItem item;

	/* package */ Audioplayer_1588936471_544c525249$16(final Audioplayer_1588936471_544c525249 outer, final AudioItem item) 
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(LoadedItem loadedItem) 
	{
		Audioplayer_1588936471_544c525249.access$2900(this.outer, this.item, loadedItem);
	}

	@Override
	public final void onLoadError(String itemURL, int errorCode) 
	{
		// Only error codes -3 and -1 record failedItemUrl; any other code is ignored.
		if ( errorCode == -3 || errorCode == -1 )
		{
			outer.failedItemUrl = itemURL;
		}
	}
}
