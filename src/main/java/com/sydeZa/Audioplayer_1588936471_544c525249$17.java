package com.sydeZa;

final class  Audioplayer_1588936471_544c525249$17
	implements InfoCallback
{
	/* package */ final Audioplayer_1588936471_544c525249 outer;
	final	AudioItem item;

	/* package */ Audioplayer_1588936471_544c525249$17( final Audioplayer_1588936471_544c525249 outer, final AudioItem item ) 
	{
		this.outer = outer;
		this.item = item;
	}
    
    /**
     * Fills the outer context fields before access$4300 and showDialog(2) run. A null result
     * leaves artist, album and genre as empty strings rather than null.
     */
    @Override
    public final void onInfoLoaded(TrackInfo result)
    {
    	outer.removeDialog(3);
		Audioplayer_1588936471_544c525249.access$4500(outer);

        outer.contextTitle = item.title;
        if ( result != null )
        {
	        outer.contextArtist = result.artist;
	        outer.contextAlbum = result.album;
	        outer.contextGenre = result.genre;
        }
        else
        {
	        outer.contextArtist = "";
	        outer.contextAlbum = "";
	        outer.contextGenre = "";
        }
        outer.contextNotes = "";
        outer.contextPath = item.uri;

		Audioplayer_1588936471_544c525249.access$4300(outer);
		
        outer.trackMenuRequested = true;
		Audioplayer_1588936471_544c525249.access$4700(outer);
        outer.showDialog(2);
	}


}
