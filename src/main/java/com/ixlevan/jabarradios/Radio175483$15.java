/*
 * A result listener for a Shoutcast status fetch. On success it shows track info for the captured
 * item. On error codes -3 or -1 it stores the returned HTML in lastHtml, and it ignores every
 * other code.
 */
package com.ixlevan.jabarradios;

final class Radio175483$15 implements ShoutcastStatusFetcher.ResultListener {

    final Radio175483 this$0;
    final AudioItem val$item;
    
    Radio175483$15(Radio175483 outer, AudioItem audioitem) {
        this.this$0 = outer;
        val$item = audioitem;
    }


    @Override
    public final void onResult(ShoutcastStatus status) {
        this.this$0.showTrackInfo(val$item, status);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
        	this.this$0.lastHtml = html;
        }
    }
};
