/*
 * Stand-in for the Logger of the com.coolerfall.download download manager (not served by any
 * registry here): the download manager writes its progress messages to it.
 */
package com.coolerfall.download;

public interface Logger {
    void log(String message);
}
