/*
 * Callback for one InfoLookup on an AudioItem: a result goes with the radio and item to
 * Radio175481.access$3100, and for error codes -3 and -1 the returned html is kept in
 * radio.lastBadHtml.
 */
package com.ixlevan.jabarradios;

final class Radio175481$15 implements InfoLookup.Callback {
    final Radio175481 radio;
    final AudioItem item;

    Radio175481$15(Radio175481 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onResult(ResultInfo resultInfo) {
      Radio175481.access$3100(radio, item, resultInfo);
    }

    @Override
    public final void onError(String html, int code) {
      if ((code == -3) || (code == -1)) {
        radio.lastBadHtml = html;
      }
    }
  }
