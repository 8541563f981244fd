package com.lanteza.wms.stream.live;

/**
 * Thrown inside the live player when an index runs past its packets; the player catches it.
 */
public class LivePlayer$ArrayOutOfBoundsException extends RuntimeException
{
}
