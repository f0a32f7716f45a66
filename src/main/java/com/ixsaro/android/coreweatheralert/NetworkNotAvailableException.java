/*
 * Checked exception signalling that no network is available, with a default or caller-supplied
 * message.
 */
package com.ixsaro.android.coreweatheralert;

public class NetworkNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;


    public NetworkNotAvailableException() {
        super("Network not available.");
    }

    public NetworkNotAvailableException(String msg) {
        super(msg);
    }

}
