/*
 * Forms a doubly linked chain of audio elements and settles one channel count for the whole chain.
 * negotiateChannels walks to the tail, and negotiateRange then recurses back to the head. On the
 * way out, each element folds its own preference into shared from/to/use holders. setChannels
 * writes the result into every element from the tail back to the head and flags each one as
 * changed. Subclasses may override negotiateRange to pin the range.
 */
package com.renvonix.multitracker.decode;

/**
 * 
 * The base class for all audio processors.
 *
 */
public abstract class AbstractAudio
{
	/**
	 * Type codes for the type field; the constructor always sets SOURCE, and only toString reads
	 * the field.
	 */
	public static final int NO_TYPE = 0;
	public static final int SOURCE = 1;
	public static final int PROCESSOR = 2;
	public static final int MONITOR = 3;
	public static final int SINK = 4;
	
	/** Number of samples a reader decodes per call. */
	public static final int MAX_DECODE_FRAMES = 1024;
	
	private String label;
	
	private int type;
	
	public AbstractAudio previous;
	public AbstractAudio next;
	
	private int sampleRate;
	public int channels;
	private boolean muted;
	public boolean channelsChanged;
	
	private boolean bypass;
	
	
	public AbstractAudio(String label)
	{
		this.label = label;
		this.type = SOURCE;
		this.previous = null;
		this.next = null;
		this.sampleRate = 0;
		this.channels = 0;
		this.muted = false;
		this.channelsChanged = false;
		
		this.bypass = false;
	}
	
	/**
	 * Return a String representation of this object.
	 * 
	 * @return A summary string suitable for printing to the console.
	 */
	@Override
	public String toString()
	{
		String msg = "<AbstractAudio: " + label;
		
		msg += " Type: ";
		switch (type)
		{
		case NO_TYPE:
			msg += "No Type";
			break;
		case SOURCE:
			msg += "Source";
			break;
		case PROCESSOR:
			msg += "Processor";
			break;
		case MONITOR:
			msg += "Monitor";
			break;
		case SINK:
			msg += "Sink";
			break;
		default:
			msg += "Unknown type";
			break;
		}
		
		msg += " Rate: " + this.sampleRate;
		msg += " Channels: " + this.channels;
		
		msg += " Bypass: " + this.bypass;
		msg += ">\n";
		
		return msg;
	}
	
	/**
	 * Negotiate number of channels for 
	 * processor line. Should be called
	 * on the source chain of elements.
	 */
	public final void negotiateChannels()
	{
		AbstractAudio el = this;
		
		while (el.next != null)
			el = el.next;
		
		// The default range is one to two channels, preferring one; elements may narrow or
		// override these values.
		IntHolder from = new IntHolder(1);
		IntHolder to = new IntHolder(2);
		IntHolder use = new IntHolder(1);
		
		el.negotiateRange(from, to, use);
		
		// An inverted range means no count fits, and the whole process exits with status 1.
		if (from.value > to.value)
		{
			System.out.println("Couldn't negotiate channels");
			System.exit(1);
		}
		
		el.setChannels(use.value);
	}
	
	/**
	 * Negotiate a channel range starting at
	 * the last processor and working it's way back.
	 */
	public void negotiateRange(IntHolder from, IntHolder to, IntHolder use)
	{
		if (this.previous != null)
			this.previous.negotiateRange(from, to, use);
		
		// A nonzero channel count on an element replaces the running preference. Example: with
		// from 1, to 2 and use 1, an element with 6 channels sets use to 6, which the check
		// against to then clamps to 2.
		if (this.channels != 0)
			use.value = this.channels;
		
		// both bounds are checked against the value before clamping
		int current = use.value;
		if (current < from.value)
			use.value = from.value;
		if (current > to.value)
			use.value = to.value;
	}
	
	/**
	 * Recursively set the chain's channel count
	 */
	private void setChannels(int channels)
	{
		if (this.previous != null)
			this.previous.setChannels(channels);
		
		this.channels = channels;
		this.channelsChanged = true;
	}
}
