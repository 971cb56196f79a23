package com.sydeZa;

final class  Audioplayer_1588936471_544c525249$18
	implements Runnable
{
	/* package */ final Audioplayer_1588936471_544c525249 outer;
	final	AudioItem item;

	/* package */ Audioplayer_1588936471_544c525249$18( final Audioplayer_1588936471_544c525249 outer, final AudioItem item ) 
	{
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * Same steps as onInfoLoaded without track info: every context field except title and path is
	 * set to an empty string.
	 */
	@Override
	public final void run()
    {
		outer.removeDialog(3);
		Audioplayer_1588936471_544c525249.access$4500(outer);
		Audioplayer_1588936471_544c525249.access$4700(outer);

        outer.contextTitle = item.title;
        outer.contextArtist = "";
        outer.contextAlbum = "";
        outer.contextGenre = "";
        outer.contextNotes = "";
        outer.contextPath = item.uri;

		Audioplayer_1588936471_544c525249.access$4300(outer);
		
        outer.trackMenuRequested = true;
        outer.showDialog(2);
    }
}
