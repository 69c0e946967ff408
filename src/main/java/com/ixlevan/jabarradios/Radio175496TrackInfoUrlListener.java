/*
 * Passes a StreamInfoTask outcome for one AudioItem to Radio175496. A result goes to showTrackInfo
 * with that item, and an error is handled by onError, which always posts the toast runnable
 * through runOnUiThread.
 */
package com.ixlevan.jabarradios;

final class Radio175496TrackInfoUrlListener implements StreamInfoTask.ResultListener {
    final Radio175496 activity;
    final AudioItem item;
	
	Radio175496TrackInfoUrlListener(final Radio175496 activity, final AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
	
    @Override
    public final void onResult(final ShoutcastStatus resultInfo) {
    	activity.showTrackInfo(item, resultInfo);
    }

    /**
     * Keeps the returned text only for response codes -1 and -3; other codes are ignored. Any
     * failed lookup shows the unable_to_get_track_info toast.
     */
    @Override
    public final void onError(final String result,final int responseCode) {
        // Both kept codes fall through to the same assignment; any other code reaches default, and
        // lastBadHtml keeps its earlier value.
        switch(responseCode) {
        // error codes: keep the returned text
        case StreamInfoTask.ERROR_BAD_PAGE:
        case StreamInfoTask.ERROR_HTTP_STATUS:
        	activity.lastBadHtml = result;
        	break;
        	default:
        		// Nothing
        		break;
        }
        activity.runOnUiThread(new Radio175496TrackInfoErrorRunnable(activity));
    }
}
