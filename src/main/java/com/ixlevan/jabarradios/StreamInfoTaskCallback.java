/*
 * Passes a stream status lookup's outcome to Radio175498 along with the item kept at construction.
 * On failure StreamInfoTask calls onError first, which stores the url for the HTTP and bad-page
 * codes and posts UnableToGetInfoTask. It then calls onResult with the empty status, so
 * showTrackInfo runs for every lookup.
 */
package com.ixlevan.jabarradios;

////////////////////////////////////////////////////////////////////////////////////////////////////
// Listens for the results from StreamInfoTask.
final class StreamInfoTaskCallback implements StreamInfoTask.ResultListener
{
    final Radio175498 owner;
    final AudioItem item;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    StreamInfoTaskCallback(Radio175498 o, AudioItem i)
    {
        this.owner = o;
        this.item = i;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Called with the server's response text and an error code; the text is kept for the
    // error codes -3 and -1. Any failed lookup shows the unable_to_get_track_info toast.
    @Override
    public final void onError(String html, int neterror)
    {
        // The response text is kept only for error codes -3 and -1; other codes are ignored.
        if (neterror == StreamInfoTask.ERROR_HTTP_STATUS ||
                neterror == StreamInfoTask.ERROR_BAD_PAGE)
        {
            // Stored on the owner so it stays available after this listener is gone.
            this.owner.lastBadHtml = html;
        }
        // This is called on the UI thread, so runOnUiThread runs the task at once, before onResult
        // arrives.
        this.owner.runOnUiThread(new UnableToGetInfoTask(this.owner));
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Called with the retrieved status; shows the track info for the item.
    @Override
    public final void onResult(ShoutcastStatus iceCast)
    {
        // Runs for every status received, whatever the outcome of earlier responses.
        this.owner.showTrackInfo(this.item, iceCast);
    }

}
