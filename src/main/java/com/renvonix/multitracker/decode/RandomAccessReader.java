/*
 * Wraps a read-only RandomAccessFile with helpers for big- and little-endian integers, raw byte
 * reads, skipping and position queries. If opening fails, the constructors only print the trace
 * and leave file null. readUInt32BE, readLittleEndian and readBytes then throw
 * FileNotFoundException. The integer reads throw EOFException when any byte is missing, after
 * consuming the bytes that were there.
 */
package com.renvonix.multitracker.decode;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * Random access file reader that
 * abstracts endianess of input data.
 *
 */
public final class RandomAccessReader
{
	RandomAccessFile file;
	
	public RandomAccessReader(String p)
	{
		try
		{
			this.file = new RandomAccessFile(p, "r");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	public RandomAccessReader(File f)
	{
		try
		{
			this.file = new RandomAccessFile(f, "r");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Read a 32 bit file integer in big endian
	 * format.
	 * 
	 * @return A long 4 byte number
	 * @throws IOException
	 */
	public final long readUInt32BE() throws IOException
	{
		if (file == null)
			throw new FileNotFoundException();
		long a = file.read();
		long b = file.read();
		long c = file.read();
		long d = file.read();
		
		if (a < 0 || b < 0 || c < 0 || d < 0)
			throw new EOFException();
		
		// These two steps build a<<24 | b<<16 | c<<8 | d. Each byte is 0..255 held in a long, so
		// the result is always 0..0xFFFFFFFF.
		a = (a << 8) + b;
		a = (a << 16) + (c << 8) + d;
		
		return a;
	}
	
	/**
	 * Provide an endianess adaptable read for
	 * 2 or 4 byte container types.
	 * 
	 * @param bytes
	 *        A size indicator [2, 4]
	 * @return A long 4 byte number
	 * @throws IOException
	 */
	public final long readLittleEndian(int bytes) throws IOException
	{
		if (file == null)
			throw new FileNotFoundException();
		long a = file.read();
		long b = file.read();
		
		if (a < 0 || b < 0)
			throw new EOFException();
				
		// For any size other than 4, only two bytes are read, giving 0..65535; for example, 0x10
		// 0x00 gives 16.
		a = a + (b << 8);
		if (bytes == 4)
		{
			long c = file.read();
			// the top byte is shifted as an int, so it keeps its sign
			int d = file.read();
			
			if (c < 0 || d < 0)
				throw new EOFException();
			
			a = a + (c << 16);
			// A top byte of 0x80 or more makes the sum negative, which WavDecoder rejects as a
			// chunk size.
			a = a + (d << 24);
		}
		
		return a;
	}
	
	/**
	 * Read bytes into the buffer
	 * 
	 * @return An integer holding the number of read bytes
	 * @throws IOException
	 */
	public final int readBytes(byte[] buffer, int count) throws IOException
	{
		if (file == null)
			throw new FileNotFoundException();
		// Like RandomAccessFile, this returns fewer than count bytes on a short read and -1 at end
		// of file.
		return file.read(buffer, 0, count);				
	}
	
	/**
	 * Skip count number of bytes
	 */
	public final void skip(int count)
	{
		try
		{
			file.skipBytes(count);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Close the file
	 */
	public final void close()
	{
		try
		{
			file.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Return the byte position in the file.
	 */
	public final long position()
	{
		try
		{
			return file.getFilePointer();
		}
		catch (IOException e)
		{
			return 0;
		}
	}
}
