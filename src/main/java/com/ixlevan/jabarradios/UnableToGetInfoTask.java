/*
 * When run, dismisses the owner's dialog with ID 3, then shows a long toast with the
 * unable_to_get_track_info string, using the owner both as the dialog host and as the toast's
 * Context.
 */
package com.ixlevan.jabarradios;

////////////////////////////////////////////////////////////////////////////////////////////////////
// Shows a toast if no track info could be found.
final class UnableToGetInfoTask implements Runnable
{
    final Radio175498 owner;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    UnableToGetInfoTask(Radio175498 o)
    {
        this.owner = o;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        android.widget.Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                android.widget.Toast.LENGTH_LONG)
                .show();
    }
}
