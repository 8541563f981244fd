package com.lanteza.wms.amf;

/**
 * Extra data that travels with a packet from the publisher to its consumers.
 */
public interface IAMFPacketExtraData
{
}
