/*
 * Stand-in for AudioInput, the microphone side of the native media library (no audio here).
 * AudioEngine only flips these flags: muted = microphone muted, beready = audio route ready.
 */
package com.peldeto.ixapp.amsip;

public class AudioInput {

	public static volatile boolean muted;
	public static volatile boolean beready;
}
