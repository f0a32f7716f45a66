// Stand-in for the Facebook Android SDK's Sharer: holds the result type of a share.
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}
