package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.vhost.StreamItem;

/**
 * The definition of a transcoder: its settings.
 */
public class LiveStreamTranscoderItem extends StreamItem
{
}
