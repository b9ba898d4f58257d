// Stand-in for the native LAME wrapper (JNI, libmp3lame), which no registry serves: the same static calls, encoded by jump3r's pure-Java LAME core.
package net.sourceforge.lame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/** One encoder at a time, as the native wrapper keeps one lame_global_flags. */
public final class Lame {
	private static de.sciss.jump3r.mp3.Lame lame;
	private static Presets presets;
	private static ID3Tag id3;
	private static LameGlobalFlags gfp;
	private static int sampleRate;
	private static int channels;
	private static int preset;

	private Lame() {
	}

	/** Opens the encoder for 16-bit PCM of the given rate and channel count; LAME's defaults otherwise. Returns lame_init_params' result (0 = ok). */
	public static int initializeEncoder(int sampleRate, int channels) {
		closeEncoder();
		Lame.sampleRate = sampleRate;
		Lame.channels = channels;
		Lame.preset = 0;
		return open();
	}

	/** A LAME preset number (de.sciss.jump3r.mp3.Lame.MEDIUM, STANDARD, ...); 0 keeps LAME's defaults. The encoder is opened again with it. */
	public static void setEncoderPreset(int preset) {
		if (preset == Lame.preset && gfp != null) {
			return;
		}
		closeEncoder();
		Lame.preset = preset;
		open();
	}

	/** Encodes samplesPerChannel samples of each channel (mono reads only the first array). Returns the MP3 byte count, or a negative LAME error. */
	public static int encode(short[] left, short[] right, int samplesPerChannel, byte[] mp3Buffer, int bufferSize) {
		int[] l = new int[samplesPerChannel];
		int[] r = new int[samplesPerChannel];
		for (int i = 0; i < samplesPerChannel; i++) {
			l[i] = left[i] << 16;
			r[i] = right[i] << 16;
		}
		// jump3r's lame_encode_buffer_int takes full-scale 32-bit samples, so each 16-bit sample
		// is shifted up 16 bits. Native LAME's lame_encode_buffer takes the shorts as they are.
		return lame.lame_encode_buffer_int(gfp, l, r, samplesPerChannel, mp3Buffer, 0, Math.min(bufferSize, mp3Buffer.length));
	}

	/** Writes out the frames the encoder still holds. Returns the byte count, or a negative LAME error. */
	public static int flushEncoder(byte[] mp3Buffer, int bufferSize) {
		return lame.lame_encode_flush(gfp, mp3Buffer, 0, Math.min(bufferSize, mp3Buffer.length));
	}

	public static void closeEncoder() {
		if (gfp != null) {
			lame.lame_close(gfp);
			gfp = null;
		}
	}

	/** Wires jump3r's modules as its own LameEncoder does, then runs lame_init/lame_init_params. */
	private static int open() {
		lame = new de.sciss.jump3r.mp3.Lame();
		GetAudio gaud = new GetAudio();
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		presets = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		Parse parse = new Parse();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		presets.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);
		gaud.setModules(parse, mpg);
		parse.setModules(ver, id3, presets);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);

		gfp = lame.lame_init();
		gfp.num_channels = channels;
		gfp.in_samplerate = sampleRate;
		if (preset != 0) {
			presets.apply_preset(gfp, preset, 1);
		}
		id3.id3tag_init(gfp);
		// The app writes its own tags after encoding.
		gfp.write_id3tag_automatic = false;
		return lame.lame_init_params(gfp);
	}
}
