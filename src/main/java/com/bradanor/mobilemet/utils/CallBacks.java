package com.bradanor.mobilemet.utils;

/** Callbacks of the app's players. */
public class CallBacks {

    /** Told by PlayerManager when its playlist moves to another item and when an item ends. */
    public interface playerCallBack {
        void onItemClickOnItem(int position);
        /**
         * MediaPlayerService stops itself when this is called.
         */
        void onPlayingEnd();
    }
}
