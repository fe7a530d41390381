package com.pelledor.lib.fcws;

/**
 * The callbacks of FCWSSetting. The Context handed to FCWSSetting implements this.
 */
public interface FCWSIF {

    /** Every received chunk, as the comma-joined hex of the frame buffer so far. */
    void rawcallback(String data);

    /** Each complete, accepted frame or line. */
    void callback(byte[] data);

    /** The outcome of a command ("set done", "read done", ...) and every error text. */
    void errorcallback(String error);
}
