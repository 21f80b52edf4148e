/*
 * Stand-in for AudioOutput, the speaker side of the native media library (no audio here).
 * AudioEngine only flips these flags: muted = speaker muted, beready = audio route ready.
 */
package com.peldeto.ixapp.amsip;

public class AudioOutput {

	public static volatile boolean muted;
	public static volatile boolean beready;
}
