package com.welneno.midas;

/** The rewards page: shown, like a game, in a WebView of its own. */
public class BrowserWindowActivity extends GameActivity {
}
