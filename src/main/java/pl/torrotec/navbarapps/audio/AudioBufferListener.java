/*
 * Callback that receives audio data as raw byte arrays, one chunk per call.
 */
package pl.torrotec.navbarapps.audio;

public interface AudioBufferListener {
    void onBuffer(byte[] buffer);
}
