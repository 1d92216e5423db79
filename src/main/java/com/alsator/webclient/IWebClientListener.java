package com.alsator.webclient;

/**
 * Called on the main thread: once when the client starts, while it receives data (percent, when
 * the length is known) and once when it completes (data is the body, or null when it went to a file).
 */
public interface IWebClientListener
{
    void onWebClientStarted(WebClient client);
    void onWebClientProgressChanged(WebClient client, Integer progress);
    void onWebClientCompleted(WebClient client, String data);
}
