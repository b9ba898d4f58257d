/*
 * Declares no methods; AudioFileDecoder only stores the instance it receives.
 */
package com.renvonix.multitracker.decode;

public interface StreamSource
{
}
