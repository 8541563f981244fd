package com.lanteza.wms.stream.live;

/**
 * An unchecked exception that the live player catches around several of its calls; nothing
 * in this part throws it.
 */
public class LivePlayer$ArrayOutOfBoundsException extends RuntimeException
{
}
