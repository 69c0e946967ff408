package com.ixlevan.jabarradios;

final class TrackInfoUrlListener implements TrackInfoUrlLoader.PlayerListener {
    final Radio175496 activity;
    final AudioItem item;
	
	TrackInfoUrlListener(final Radio175496 activity, final AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
	
    @Override
    public final void onResult(final ResultInfo resultInfo) {
    	Radio175496.access$3100(activity, item, resultInfo);
    }

    /**
     * Keeps the returned text only for response codes -1 and -3; other codes are ignored.
     */
    @Override
    public final void onResponse(final String result,final int responseCode) {
        switch(responseCode) {
        // error codes: keep the returned text
        case -1:
        case -3:
        	activity.lastBadHtml = result;
        	break;
        	default:
        		// Nothing
        		break;
        }
    }
}
