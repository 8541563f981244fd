/*
 * What other code needs from an application instance: settings, vhost, streams, RTP sessions, the
 * three live-stream controls and a context string. ApplicationInstance implements it and returns
 * itself for each control.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplicationInstance
{
	public WMSProperties getProperties();

	public IVHost getVHost();

	public MediaStreamMap getStreams();

	public List<IMediaStream> getPlayStreamsByName(String name);

	public List<RTPSession> getRTPSessions();

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl();

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl();

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl();

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public String getContextStr();
}
