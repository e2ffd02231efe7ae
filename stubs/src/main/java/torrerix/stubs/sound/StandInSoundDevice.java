// A stand-in for a sound device, for machines that have none: see README.
package torrerix.stubs.sound;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in for a sound device. Its one Mixer gives AudioSystem.getClip() a Clip that answers
 * what JavaLuaPanel's PlayAudio calls, and on start prints what it would play. Any other call
 * is not in the stand-in and throws.
 */
public class StandInSoundDevice extends MixerProvider
{
	private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "torrerix", "Prints what it would play", "1")
	{
	};

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info != INFO)
		{
			throw new IllegalArgumentException("Not the stand-in sound device: " + info);
		}
		return answer(Mixer.class, (proxy, method, args) ->
		{
			switch (method.getName())
			{
			case "isLineSupported":
				return ((Line.Info) args[0]).getLineClass() == Clip.class;
			case "getMaxLines":
				return AudioSystem.NOT_SPECIFIED;
			case "getLine":
				return answer(Clip.class, new StandInClip());
			default:
				return notInStandIn(method);
			}
		});
	}

	private static <T> T answer(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(StandInSoundDevice.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private static Object notInStandIn(Method method)
	{
		throw new UnsupportedOperationException(method.getName() + " is not in the stand-in sound device");
	}

	/**
	 * A Clip that takes the sound and keeps its gain and pan. On start it prints what it would
	 * play and, as if it had played it at once, tells its listeners that it stopped.
	 */
	private static class StandInClip implements InvocationHandler
	{
		private AudioFormat format;
		private int frames;
		private FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB")
		{
		};
		private FloatControl pan = new FloatControl(FloatControl.Type.PAN, -1f, 1f, 0.01f, -1, 0f, "")
		{
		};
		private List<LineListener> listeners = new ArrayList<>();

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			switch (method.getName())
			{
			case "open":
				// open(format, data, offset, length)
				format = (AudioFormat) args[0];
				frames = (Integer) args[3] / format.getFrameSize();
				return null;
			case "isControlSupported":
				return args[0] == FloatControl.Type.MASTER_GAIN || args[0] == FloatControl.Type.PAN;
			case "getControl":
				return args[0] == FloatControl.Type.MASTER_GAIN ? gain : args[0] == FloatControl.Type.PAN ? pan : notInStandIn(method);
			case "addLineListener":
				listeners.add((LineListener) args[0]);
				return null;
			case "setFramePosition":
				return null;
			case "start":
				System.out.println(String.format("Stand-in sound device plays %d frames of %s at %.2f dB, pan %.2f", frames, format, gain.getValue(), pan.getValue()));
				for (LineListener listener : listeners)
				{
					listener.update(new LineEvent((Line) proxy, LineEvent.Type.STOP, frames));
				}
				return null;
			case "close":
				System.out.println("Stand-in sound device closes its clip");
				return null;
			default:
				return notInStandIn(method);
			}
		}
	}
}
