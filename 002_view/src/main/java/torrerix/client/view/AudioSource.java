package torrerix.client.view;

import javax.sound.sampled.AudioFormat;

/**
 * A project's sound: its format and its bytes, as PlayAudio opens a Clip with them.
 */
public class AudioSource
{
	public final AudioFormat format;
	public final byte[] data;

	public AudioSource(AudioFormat format, byte[] data)
	{
		this.format = format;
		this.data = data;
	}
}
