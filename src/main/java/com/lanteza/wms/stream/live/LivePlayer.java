/*
 * Streams the buffered packets of a live source to one playing client, writes them as chunked
 * messages to an OutputStream and returns the number of bytes written. A play call goes to
 * playKeyFrame when playLen is zero, which sends a single key-frame snapshot. Otherwise it goes to
 * playAll, which runs playAllInternal over the current source and, once a pending switch reaches
 * its key frame, runs it again over the switch target in the same batch. Each pass resumes after
 * lastSeq, may wait for the buffer to fill, picks a start point, and throttles video and audio by
 * how far the client lags, measured through LiveTracker objects attached to write trackers. It
 * also rebases timecodes and writes play-start, codec-config and enhanced-seek markers around the
 * first frames. Per-client playback state lives in fields guarded by lock, and reset, close and
 * switchName change that state between passes.
 */
package com.lanteza.wms.stream.live;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.google.protobuf.AbstractParser$1;
import com.google.protobuf.ByteString$2;
import com.google.protobuf.CodedInputStream$1;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer
  implements ILivePlayer
{
  /**
   * Records one pass of playAllInternal output: the absolute timecodes of the first and last
   * packets sent, the bytes written, and a sequence number from trackerSeqSource. It is stored on
   * the client's pending write tracker and read back on a later pass to estimate how much of that
   * output the client has actually received.
   */
  protected class LiveTracker
  {
    public long totalLen = 0L;
    public long firstTC = -1L;
    public long lastTC = -1L;
    public long trackerSeq = 0L;
    
    public LiveTracker()
    {
      // Draws from the outer counter, so sequence numbers rise with each tracker this player
      // creates. Trackers numbered below trackerStartSeq are ignored by the lag check. The only
      // construction site runs inside synchronized(lock).
      this.trackerSeq = (++LivePlayer.this.trackerSeqSource);
    }
  }
  
  /**
   * Counter shared by all LiveTracker instances of this player; it starts at 0, so the first
   * tracker gets 1.
   */
  protected long trackerSeqSource = 0L;
  /**
   * Play wrapper; almost every method reaches the client-facing stream through stream.getParent().
   */
  protected IMediaStreamPlay stream = null;
  /**
   * Scratch buffer passed to every packetOutput call. checkWorkBuffer grows it to at least the
   * client's send chunk size and never shrinks it.
   */
  protected byte[] workBuffer = null;
  protected boolean isDebugLog = false;
  /**
   * Sequence number of the last packet processed from the play list. At -1 the next pass starts at
   * index 0 or at the instant-on point. Example: with a first packet seq of 100 and lastSeq 104,
   * the next pass starts at index 5.
   */
  protected long lastSeq = -1L;
  /**
   * Last relative timecodes sent per packet type, returned by the getters near the end; each stays
   * -1 until a packet of that type goes out.
   */
  protected long lastAudioTC = -1L;
  protected long lastVideoTC = -1L;
  protected long lastDataTC = -1L;
  protected long lastTC = -1L;
  /**
   * Absolute timecode of the first audio, video or data packet sent. Later timecodes are sent
   * relative to it unless sendOriginalTimecodes is set. It is -1 until then and is cleared by
   * resetInternal.
   */
  protected long firstPacketTC = -1L;
  /**
   * Refreshed whenever checkStreamProperties is set and on every playKeyFrame call. When true, the
   * markers built by getEnhanceSeekPacket bracket the first key frame and the codec config, and
   * instant-on searches for a key frame behind the buffer start.
   */
  protected boolean isEnhancedSeekCapable = false;
  /**
   * When true, sendBurstStart and sendBurstEnd wrap each batch with the stream's burst markers; it
   * is refreshed only while burstCheckEnabled is set.
   */
  protected boolean isBurstCapable = false;
  /**
   * True until the first key frame of a session has been written. While true it enables the
   * buffer-fill wait, the instant-on start search, the metadata block and the start key frame.
   * resetInternal sets it back to true.
   */
  protected boolean sendFirstKeyFrame = true;
  /**
   * One-shot flag: the next playAllInternal pass re-reads client capabilities and then clears it.
   */
  protected boolean checkStreamProperties = true;
  /**
   * Codec config must precede the first frame of each type. These flags mark that it is still
   * owed, and they are set again on a switch and on reset.
   */
  protected boolean sendFirstVideoFrame = true;
  protected boolean sendFirstAudioFrame = true;
  /**
   * Set once the play-start notification is written. sendPlayStop then records that a play stop is
   * owed, and that stop is written before any repeated play start after a reset.
   */
  protected boolean sentPlayStart = false;
  protected boolean sendPlayStop = false;
  /**
   * Set by playAll when a switch completes, so that the next packet of the new stream is preceded
   * by a live play-switch message and that stream's metadata.
   */
  protected boolean sendPlaySwitch = false;
  /**
   * Wall-clock time of the previous debug-logged pass, used to log the gap between passes.
   */
  protected long lastSendTime = -1L;
  /**
   * While true, video packets are skipped until a key frame arrives. It is set after a gap in
   * sequence numbers, when video reception is turned back on, when the FPS setting is -3, and
   * after filters 0 or 1 dropped frames.
   */
  protected boolean waitForKeyFrame = true;
  /**
   * Lag in milliseconds computed on the latest pass, returned by getLastTimecodeOffset; it is 0
   * when no usable tracker was found.
   */
  protected long lastTCOffset = 0L;
  /**
   * Video filter chosen on the previous lag check, compared with the new one only to log changes;
   * 7 matches the send-all default.
   */
  protected int lastTCFilter = 7;
  /**
   * Tracker of the most recent pass that sent anything; its lastTC is the newest absolute timecode
   * written to the client.
   */
  protected LiveTracker lastSentLiveTracker = null;
  /**
   * Span, newest minus oldest, of the audio and video buffered in front of the instant-on start
   * point. It is subtracted from the lag so that this deliberate backlog is not counted as
   * lateness.
   */
  protected long trackerBufferTime = 0L;
  /**
   * Sequence number of the tracker created with the first key frame; trackers from before it, such
   * as those from before a reset, do not feed the lag estimate.
   */
  protected long trackerStartSeq = -1L;
  /**
   * Lets play() send stream-not-found only once until the next reset.
   */
  protected boolean sendStreamNotFound = true;
  /**
   * Together with the next two fields, delays the first send until the buffered packets span
   * min(buffer time, maximumLiveLatency). With waitForBufferKeyFrame set, the wait does not time
   * out and also holds while no key frame is known.
   */
  protected boolean waitForBufferFill = true;
  protected boolean waitForBufferKeyFrame = false;
  /**
   * Wall-clock time of the first pass that waited, or -1 before then. Once more than fillTime has
   * elapsed, the wait ends unless waitForBufferKeyFrame is set.
   */
  protected long waitForBufferFillStarTime = -1L;
  /**
   * Upper bound in milliseconds on the buffer-fill wait; with a buffer time of 3000 and this at
   * 8000, the wait is 3000.
   */
  protected int maximumLiveLatency = 8000;
  /**
   * When true, lag is still measured and logged but never causes audio or video to be dropped.
   */
  protected boolean disableLowBandwidthThrottling = false;
  /**
   * instantOn lets the first pass start back inside the buffer instead of at the newest packets.
   * When enhanced seek is available, instantOnBufferTime requires the chosen key frame to be at
   * least that many milliseconds older than the newest packet.
   */
  protected boolean instantOn = false;
  protected int instantOnBufferTime = 0;
  /**
   * Lag thresholds in milliseconds, checked from largest to smallest. Above behindDropKFrames all
   * video is dropped (filter 0), above P only key frames pass (1), and above D disposable frames
   * are dropped (3). init defaults behindDropAudio to the key-frame threshold.
   */
  protected int behindDropDFrames = 500;
  protected int behindDropPFrames = 1500;
  protected int behindDropKFrames = 3000;
  protected int behindDropAudio = 3000;
  /**
   * Audio and video reception flags and FPS setting as of the last pass. A change in audio
   * triggers a seek message and an empty audio packet; video turning back on triggers a key-frame
   * wait.
   */
  protected boolean lastReceiveAudio = true;
  protected boolean lastReceiveVideo = true;
  protected int lastReceiveVideoFPS = -1;
  /**
   * Set by setName. A playLen of 0 selects playKeyFrame, a positive value ends play once the
   * relative timecode reaches it, and the default -1 plays without limit. playStart and
   * playTransition are passed to notifyActionPlay.
   */
  protected double playStart = 0.0D;
  protected double playLen = -1.0D;
  protected int playTransition = 0;
  /**
   * Set when play has finished, either after the key-frame snapshot or once playLen was reached;
   * every later pass returns 0 until resetInternal clears it.
   */
  protected boolean playlistEnd = false;
  /**
   * Set once a pass found the play list empty; after that, instant-on runs only if
   * waitForBufferFill is also on.
   */
  protected boolean bufferEmptyOnce = false;
  /**
   * Monitor for per-client playback state; setLock can replace it.
   */
  protected Object lock = new Object();
  /**
   * Pending switch request written by switchName and consumed by playAll and playAllInternal. It
   * is an AtomicReference because it is set outside the lock.
   */
  protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
  /**
   * When true, packets carry their absolute source timecodes instead of offsets from
   * firstPacketTC. It is forced on for clients that report live repeater capabilities.
   */
  protected boolean sendOriginalTimecodes = false;
  /**
   * packetsSent counts every packetOutput call. startPacketsSent snapshots it at the start of a
   * batch, so the first output sends burst start and the end of the batch sends burst end only if
   * something went out.
   */
  protected int packetsSent = 0;
  protected int startPacketsSent = 0;
  /**
   * Passed through to StreamUtils.packetOutput. Once more than 16 sizes have been recorded, it is
   * recomputed after each pass by comparing the average of the last 8 packet sizes with
   * referenceWritePacketSizeThreshold.
   */
  protected boolean referenceWrite = true;
  /**
   * Ring of the last 8 nonzero packet sizes. avgPacketSizeTotal holds their sum, and
   * avgPacketSizeCount, the number of sizes ever recorded, taken modulo 8, is the next slot.
   */
  protected int[] avgPacketSizes = new int[8];
  protected long avgPacketSizeCount = 0L;
  protected long avgPacketSizeTotal = 0L;
  /**
   * A value of 0 or below freezes referenceWrite at its configured value.
   */
  protected int referenceWritePacketSizeThreshold = 500;
  /**
   * When false, isBurstCapable is no longer refreshed and keeps its last value, which is false by
   * default.
   */
  private boolean burstCheckEnabled = true;
  
  public LivePlayer(IMediaStreamPlay stream)
  {
    this.stream = stream;
  }
  
  /**
   * State for the optional timecode log. Each of the first 30 audio and 30 video packets
   * re-anchors the start wall-clock time and timecode, and later packets log drift and delta
   * against that anchor.
   */
  private class PacketTimecodeDebug
  {
    long videoStartTime = -1L;
    long videoStartTC = -1L;
    long videoLastTC = -1L;
    int videoCount = 0;
    long audioStartTime = -1L;
    long audioStartTC = -1L;
    long audioLastTC = -1L;
    int audioCount = 0;
    long lastLogTime = -1L;
    
    private PacketTimecodeDebug() {}
  }
  
  /**
   * Null unless init turns timecode logging on, either through a property or because debug logging
   * is enabled.
   */
  private PacketTimecodeDebug timecodeDebug = null;
  
  public Object getLock()
  {
    return this.lock;
  }
  
  public void setLock(Object lock)
  {
    // Later synchronized(lock) blocks in playKeyFrame, playAllInternal, close and resetInternal
    // use whichever object is set here.
    try
    {
      this.lock = lock;
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
  }
  
  /**
   * True when the stream has a client whose testFlashVersion result for an empty version list is
   * zero or more; false without a client or on the caught exception.
   */
  protected boolean isEnhancedSeekCapable(IMediaStream mediaStream)
  {
    try
    {
      IClient client = mediaStream.getClient();
      if (client != null) {
        return client.testFlashVersion(new int[0]) >= 0;
      }
      return false;
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
    return false;
  }
  
  /**
   * Same client test as isEnhancedSeekCapable, without the exception guard; its result is stored
   * in isBurstCapable.
   */
  protected boolean isBurstCapable(IMediaStream mediaStream)
  {
    IClient client = mediaStream.getClient();
    if (client != null) {
      return client.testFlashVersion(new int[0]) >= 0;
    }
    return false;
  }
  
  /**
   * Writes the stream's burst start marker ahead of a batch. When the output stream's protocol
   * code is 4, the marker goes through the session's wrapWrite instead of a raw write. Any
   * exception is swallowed, so the packets that follow are still written.
   */
  protected void sendBurstStart(OutputStream out, IMediaStream mediaStream)
  {
    if (this.isBurstCapable)
    {
      byte[] burstStartStop = mediaStream.getBurstStartStop(true);
      try
      {
        if (IFasterByteArrayOutputStream.getProtocol(out) == 4) {
          IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstStartStop, 0, burstStartStop.length);
        } else {
          out.write(burstStartStop);
        }
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Counterpart of sendBurstStart using the end marker; callers invoke it once per batch, and only
   * when packetsSent moved.
   */
  protected void sendBurstEnd(OutputStream out, IMediaStream mediaStream)
  {
    if (this.isBurstCapable)
    {
      byte[] burstStartStop = mediaStream.getBurstStartStop(false);
      try
      {
        if (IFasterByteArrayOutputStream.getProtocol(out) == 4) {
          IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstStartStop, 0, burstStartStop.length);
        } else {
          out.write(burstStartStop);
        }
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Every packet write goes through here. The first call after startPacketsSent was snapshotted
   * writes the burst start, then the counter moves so later calls in the batch do not. Returns the
   * bytes written by StreamUtils.packetOutput under the current referenceWrite choice.
   */
  protected int packetOutput(OutputStream out, IMediaStream mediaStream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] buffer, int chunkSize)
  {
    if (this.startPacketsSent == this.packetsSent) {
      sendBurstStart(out, mediaStream);
    }
    this.packetsSent += 1;
    return StreamUtils.packetOutput(out, mediaStream, packet, timecode, amfObj, buffer, chunkSize, this.referenceWrite);
  }
  
  /**
   * Writes, at one timecode, the transition from one stream to another. The order is: an empty
   * audio packet, an end-of-sequence packet for the old video codec, play status code 1 and a new
   * play start, another empty audio packet, then a seek-style data message plus dataPacket, then
   * the new video packet with optional markers and the trailing video packet. Stats use slots 0-1
   * for audio and 2-3 for video; the exception guard returns 0.
   */
  protected int doSwitch(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats, long timecode, byte lastVideoFirstByte, AMFPacket dataPacket, AMFPacket trailingVideoPacket, AMFPacket videoPacket)
  {
    try
    {
      int bytesSent = 0;
      // The client's chunk size fixes both the message chunking and the minimum work buffer size
      // for every write below.
      int sendChunkSize = mediaStream.getClient().getSendChunkSize();
      checkWorkBuffer(sendChunkSize);
      
      // Zero-length audio packet, counted with 0 bytes but one packet in stats; audioObj is marked
      // new after it is written.
      AMFPacket audioPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
      if (audioPacket != null)
      {
        stats[0] += 0L;
        stats[1] += 1L;
        bytesSent += packetOutput(out, mediaStream, audioPacket, timecode, audioObj, this.workBuffer, sendChunkSize);
        
        audioObj.setNew(true);
      }
      // end-of-sequence packet for AVC/HEVC video of the previous stream
      AMFPacket endOfSequencePacket = null;
      // The low nibble of the video header byte is the codec id, and only codecs 7 and 12 get the
      // sequence packet. Example: a lastVideoFirstByte of 0x17 gives codec 7 and a marker first
      // byte of 0x17.
      if (((lastVideoFirstByte & 0xF) == 7) || ((lastVideoFirstByte & 0xF) == 12))
      {
        endOfSequencePacket = new AMFPacket(9, mediaStream.getSrc(), 5);
        if (endOfSequencePacket != null)
        {
          byte[] data = new byte[5];
          // High nibble 1 with the old codec id, then packet-type byte 2 and a three-byte zero
          // offset.
          data[0] = ((byte)((0x1 << 4) + (byte)(lastVideoFirstByte & 0xF)));
          data[1] = 2;
          data[2] = 0;
          data[3] = 0;
          data[4] = 0;
          endOfSequencePacket.addData(data, 0, data.length);
        }
      }
      if (endOfSequencePacket != null)
      {
        stats[2] += endOfSequencePacket.getSize();
        stats[3] += 1L;
        bytesSent += packetOutput(out, mediaStream, endOfSequencePacket, timecode, videoObj, this.workBuffer, sendChunkSize);
        videoObj.setNew(true);
      }
      // The old stream's end-of-sequence packet must go out before this status and the new play
      // start, so the decoder finishes the old sequence first.
      bytesSent += mediaStream.sendPlayStatus(out, timecode, 1, 0.0D, 0.0D);
      bytesSent += mediaStream.sendPlayStart(out, mediaStream.getName(), true, true, timecode, null);
      if (audioPacket != null)
      {
        stats[0] += 0L;
        stats[1] += 1L;
        bytesSent += packetOutput(out, mediaStream, audioPacket, timecode, audioObj, this.workBuffer, sendChunkSize);
        audioObj.setNew(true);
      }
      if (dataPacket != null)
      {
        // A type 18 message built with createSeekMessage, with the stream's src and the switch
        // timecode, is written just before the new data packet.
        ResponseFunction seekMessage = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
        seekMessage.createSeekMessage(CodedInputStream$1.split(-22 - -14, ""));
        seekMessage.setSrc(mediaStream.getSrc());
        seekMessage.setType(18);
        seekMessage.setTimecode(timecode);
        AMFDataObj seekBody = new AMFDataObj();
        seekBody.put(ByteString$2.subSequence("", 24 - -54), new AMFDataItem(AbstractMessageLite$1.startsWith("", 61 + (92 + (61 + 92)), 17)));
        seekMessage.addBody(seekBody);
        bytesSent += seekMessage.write(out, true, sendChunkSize);
        bytesSent += packetOutput(out, mediaStream, dataPacket, timecode, dataObj, this.workBuffer, sendChunkSize);
      }
      if (videoPacket != null)
      {
        byte firstByte = (byte)videoPacket.getFirstByte();
        
        AMFPacket startOfSequencePacket = null;
        // The new video's codec decides whether a sequence packet is built; it uses the same
        // five-byte layout as above with the new codec id.
        if (((firstByte & 0xF) == 7) || ((firstByte & 0xF) == 12))
        {
          startOfSequencePacket = new AMFPacket(9, mediaStream.getSrc(), 5);
          if (startOfSequencePacket != null)
          {
            byte[] data = new byte[5];
            data[0] = ((byte)((0x1 << 4) + (byte)(firstByte & 0xF)));
            data[1] = 2;
            data[2] = 0;
            data[3] = 0;
            data[4] = 0;
            startOfSequencePacket.addData(data, 0, data.length);
          }
        }
        // The enhanced-seek start marker (flag 0) and end marker (flag 1) bracket the sequence
        // packet and the video packet, only when the new codec is 7 or 12.
        if ((this.isEnhancedSeekCapable) && (startOfSequencePacket != null)) {
          bytesSent += packetOutput(out, mediaStream, getEnhanceSeekPacket(mediaStream, firstByte, true), timecode, videoObj, this.workBuffer, sendChunkSize);
        }
        if (startOfSequencePacket != null)
        {
          stats[2] += startOfSequencePacket.getSize();
          stats[3] += 1L;
          bytesSent += packetOutput(out, mediaStream, startOfSequencePacket, timecode, videoObj, this.workBuffer, sendChunkSize);
        }
        stats[2] += videoPacket.getSize();
        stats[3] += 1L;
        bytesSent += packetOutput(out, mediaStream, videoPacket, timecode, videoObj, this.workBuffer, sendChunkSize);
        if ((this.isEnhancedSeekCapable) && (startOfSequencePacket != null)) {
          bytesSent += packetOutput(out, mediaStream, getEnhanceSeekPacket(mediaStream, firstByte, false), timecode, videoObj, this.workBuffer, sendChunkSize);
        }
        // The trailing packet is written only inside the videoPacket branch, after the end marker.
        if (trailingVideoPacket != null) {
          bytesSent += packetOutput(out, mediaStream, trailingVideoPacket, timecode, videoObj, this.workBuffer, sendChunkSize);
        }
      }
      return bytesSent;
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
    return 0;
  }
  
  /**
   * Reads tuning values from the parent stream's properties, each defaulting to the current field
   * value, so missing properties keep the defaults above. behindDropAudio is first copied from
   * behindDropKFrames, so without its own property audio drops at the key-frame threshold.
   * timecodeDebug is created when its property is set or debug logging is on.
   */
  public void init(IMediaStream mediaStream, MediaStreamMap streams)
  {
    try
    {
      WMSProperties properties = this.stream.getParent().getProperties();
      
      this.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
      if (properties != null)
      {
        this.disableLowBandwidthThrottling = properties.getPropertyBoolean(CodedInputStream$1.split(4 + 98, ""), this.disableLowBandwidthThrottling);
        this.instantOn = properties.getPropertyBoolean(ByteString$2.subSequence("", 255 / 55), this.instantOn);
        
        this.instantOnBufferTime = properties.getPropertyInt(AbstractMessageLite$1.startsWith("", 53 + (17 + 53) + 17, 32), this.instantOnBufferTime);
        
        this.waitForBufferFill = properties.getPropertyBoolean(AbstractMessageLite$1.startsWith("", 49 * 55, 40), this.waitForBufferFill);
        
        this.waitForBufferKeyFrame = properties.getPropertyBoolean(ByteString$2.subSequence("", 27 * 51), this.waitForBufferKeyFrame);
        
        this.behindDropDFrames = properties.getPropertyInt(ByteString$2.subSequence("", 40 + (47 + (40 + 47))), this.behindDropDFrames);
        
        this.behindDropPFrames = properties.getPropertyInt(ByteString$2.subSequence("", 60 + 93), this.behindDropPFrames);
        
        this.behindDropKFrames = properties.getPropertyInt(AbstractMessage$2.toString("", 24 - 22), this.behindDropKFrames);
        
        this.behindDropAudio = this.behindDropKFrames;
        this.behindDropAudio = properties.getPropertyInt(AbstractMessage$2.toString("", 39 * 41), this.behindDropAudio);
        
        this.maximumLiveLatency = properties.getPropertyInt(CodedInputStream$1.split(104 - 62, ""), this.maximumLiveLatency);
        
        this.sendOriginalTimecodes = properties.getPropertyBoolean(AbstractMessage$2.toString("", 546 / 166), this.sendOriginalTimecodes);
        
        this.referenceWritePacketSizeThreshold = properties.getPropertyInt(AbstractParser$1.equals(108 + (60 + (108 + 60)), ""), this.referenceWritePacketSizeThreshold);
        
        this.referenceWrite = properties.getPropertyBoolean(AbstractParser$1.equals(120 + (46 + (120 + 46)), ""), this.referenceWrite);
        
        this.burstCheckEnabled = properties.getPropertyBoolean(AbstractMessage$2.toString("", 40 + 90), this.burstCheckEnabled);
        if ((properties.getPropertyBoolean(CodedInputStream$1.split(-6 - -34, ""), false)) || (this.isDebugLog)) {
          this.timecodeDebug = new PacketTimecodeDebug();
        }
      }
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
  }
  
  /**
   * Frame type n, held in bits 4-5 of the first byte, is allowed when bit n-1 of the filter is
   * set. Example: 0x27 is frame type 2, tested against bit 1, so filter 3 sends it and filter 1
   * drops it; filter 7 passes types 1 to 3.
   */
  protected boolean testVideoFrame(int filter, int firstByte)
  {
    try
    {
      return (filter & 1 << ((firstByte & 0x30) >> 4) - 1) != 0;
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
    return false;
  }
  
  /**
   * Reallocates only when the buffer is missing or shorter than size; an equal or larger buffer is
   * kept with its contents.
   */
  protected void checkWorkBuffer(int size)
  {
    boolean allocate = false;
    if (this.workBuffer == null) {
      allocate = true;
    } else if (this.workBuffer.length < size) {
      allocate = true;
    }
    if (allocate) {
      this.workBuffer = new byte[size];
    }
  }
  
  /**
   * Two-byte video packet: frame type 5 in the high nibble with the codec id from firstByte in the
   * low nibble, then 0 for start or 1 for end. Example: codec 7 at start gives 0x57, 0x00.
   */
  protected AMFPacket getEnhanceSeekPacket(IMediaStream mediaStream, int firstByte, boolean isStart)
  {
    int length = 2;
    AMFPacket packet = new AMFPacket(9, mediaStream.getSrc(), length);
    byte[] data = new byte[length];
    data[0] = ((byte)((byte)(firstByte & 0xF) | 0x5 << 4));
    data[1] = ((byte)((isStart ? 0 : 1) & 0xFF));
    packet.addData(data, 0, data.length);
    return packet;
  }
  
  /**
   * Used when playLen is 0. At timecode 0 it sends play start if needed, optional metadata, codec
   * config and the latest key frame, then an empty audio packet, an end-of-sequence packet for
   * codec 7 or 12, play status 2 and play stop. It then sets playlistEnd. If the stream is closed
   * or already ended it returns 0; with no key frame yet nothing is written and playlistEnd stays
   * false, so the next call retries.
   */
  protected int playKeyFrame(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
  {
    int bytesSent = 0;
    if (!this.stream.getParent().isOpen()) {
      return 0;
    }
    if (this.playlistEnd) {
      return 0;
    }
    // Snapshot taken before any write, so the first packetOutput in this batch sends burst start.
    this.startPacketsSent = this.packetsSent;
    synchronized (this.lock)
    {
      IClient client = this.stream.getParent().getClient();
      int sendChunkSize = client.getSendChunkSize();
      checkWorkBuffer(sendChunkSize);
      
      // Capabilities are refreshed on every call here, unlike playAllInternal, which refreshes
      // them only when checkStreamProperties is set.
      this.isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
      if (this.burstCheckEnabled) {
        this.isBurstCapable = isBurstCapable(this.stream.getParent());
      }
      AMFPacket lastKeyFrame = getLastKeyFrame(mediaStream);
      if (lastKeyFrame != null)
      {
        long timecode = 0L;
        int videoCodec = FLVUtils.getVideoCodec(lastKeyFrame.getFirstByte());
        // An earlier session's stop, if owed, is written before the new play start. The stream is
        // then marked so that a stop log event is sent later.
        if (!this.sentPlayStart)
        {
          if (this.sendPlayStop)
          {
            bytesSent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
            this.sendPlayStop = false;
          }
          bytesSent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, this.firstPacketTC);
          
          this.sentPlayStart = true;
          this.sendPlayStop = true;
          this.stream.getParent().setSendPlayStopLogEvent(true);
          // Sets a global log value to 0 and logs a play event with status 200 for this stream
          // name before notifying play listeners.
          WMSLoggerFactory.putGlobalLogValue(CodedInputStream$1.split(98 + (49 + 98) + 49, ""), new Long(0L));
          
          WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), ByteString$2.subSequence("", 80 + (6 + (80 + 6))), AbstractMessageLite$1.startsWith("", 49 * 61, 13), 200, this.stream.getParent().getName());
          
          this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart, this.playLen, this.playTransition);
          dataObj.setNew(true);
          audioObj.setNew(true);
          videoObj.setNew(true);
        }
        if (this.sendFirstKeyFrame)
        {
          IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
          if (metaDataProvider != null)
          {
            List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
            // The provider fills the list with metadata packets for a stream starting at timecode
            // 0.
            metaDataProvider.onStreamStart(metaDataPackets, 0L);
            if (metaDataPackets.size() > 0)
            {
              // A type 18 seek-style message is written before the metadata packets.
              ResponseFunction seekMessage = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
              
              seekMessage.createSeekMessage(AbstractMessageLite$1.startsWith("", 27 - 22, 1));
              seekMessage.setSrc(this.stream.getParent().getSrc());
              seekMessage.setType(18);
              seekMessage.setTimecode(timecode);
              AMFDataObj seekBody = new AMFDataObj();
              
              seekBody.put(AbstractMessage$2.toString("", 47 + 74), new AMFDataItem(AbstractMessageLite$1.startsWith("", 1127 / 205, 10)));
              
              seekMessage.addBody(seekBody);
              bytesSent += seekMessage.write(out, true, sendChunkSize);
              for (AMFPacket metaDataPacket : metaDataPackets)
              {
                AMFDataList dataList = null;
                ByteBuffer dataBuffer = metaDataPacket.getDataBuffer();
                // An empty or missing buffer leaves dataList null.
                if ((dataBuffer != null) && (dataBuffer.limit() > 0)) {
                  dataList = new AMFDataList(dataBuffer);
                }
                // When the application property is on, the client's Flash version, or a client
                // property, is compared with a configured value. On a match an extra item is
                // inserted at index 0 of the data list; an empty configured value logs an error
                // instead.
                if (this.stream.getParent().getStreams().getAppInstance().getProperties().getPropertyBoolean(CodedInputStream$1.split(-32 - -10, ""), false))
                {
                  String matchFlashVer = this.stream.getParent().getStreams().getAppInstance().getProperties().getPropertyStr(ByteString$2.subSequence("", 27 * 19), "");
                  String flashVer = client.getFlashVer();
                  String clientProperty = client.getProperties().getPropertyStr(AbstractParser$1.equals(11 * 63, ""), "");
                  if (!matchFlashVer.isEmpty()) {
                    if (matchFlashVer.endsWith("")) {
                      if (flashVer.startsWith(matchFlashVer.substring(0, matchFlashVer.length() - 1))) {
                        dataList.add(0, new AMFDataItem(AbstractMessageLite$1.startsWith("", 15 * 25, 114)));
                      }
                    } else if ((flashVer.equals(matchFlashVer)) || (clientProperty.equals(matchFlashVer))) {
                      dataList.add(0, new AMFDataItem(CodedInputStream$1.split(20 + (93 + (93 + 20)), "")));
                    }
                  } else {
                    WMSLoggerFactory.getLogger(null).error(AbstractMessageLite$1.startsWith("", 31 + (31 + 42 + 42), 73));
                  }
                }
                // The possibly extended list is reserialized into a new type 18 packet with src 0
                // and sent at timecode 0.
                byte[] data = dataList.serialize();
                AMFPacket dataPacket = new AMFPacket(18, 0, data.length);
                dataPacket.addData(data, 0, data.length);
                
                bytesSent += packetOutput(out, this.stream.getParent(), dataPacket, timecode, dataObj, this.workBuffer, sendChunkSize);
              }
            }
          }
          // Codec config is sent at most once per session; sentVideoConfig then makes the
          // enhanced-seek markers wrap the key frame.
          boolean sentVideoConfig = false;
          if (this.sendFirstVideoFrame)
          {
            AMFPacket videoCodecConfigPacket = mediaStream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
            if (videoCodecConfigPacket != null) {
              bytesSent += packetOutput(out, this.stream.getParent(), videoCodecConfigPacket, timecode, videoObj, this.workBuffer, sendChunkSize);
            }
            this.sendFirstVideoFrame = false;
            sentVideoConfig = true;
          }
          if ((sentVideoConfig) && (this.isEnhancedSeekCapable)) {
            bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), true), timecode, videoObj, this.workBuffer, sendChunkSize);
          }
          stats[2] += lastKeyFrame.getSize();
          stats[3] += 1L;
          bytesSent += packetOutput(out, this.stream.getParent(), lastKeyFrame, timecode, videoObj, this.workBuffer, sendChunkSize);
          if ((sentVideoConfig) && (this.isEnhancedSeekCapable)) {
            bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), false), timecode, videoObj, this.workBuffer, sendChunkSize);
          }
          AMFPacket audioPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
          if (audioPacket != null)
          {
            stats[0] += 0L;
            stats[1] += 1L;
            bytesSent += packetOutput(out, this.stream.getParent(), audioPacket, timecode, audioObj, this.workBuffer, sendChunkSize);
            audioObj.setNew(true);
          }
          // Example: codec 7 gives a first byte of 0x10 | 7 = 0x17, followed by packet-type 2 and
          // zero bytes, counted as 5 video bytes.
          if ((videoCodec == 7) || (videoCodec == 12))
          {
            AMFPacket endOfSequencePacket = new AMFPacket(9, mediaStream.getSrc(), 5);
            if (endOfSequencePacket != null)
            {
              stats[2] += 5L;
              stats[3] += 1L;
              byte[] data = new byte[5];
              data[0] = (byte)(0x10 | videoCodec);
              data[1] = 2;
              data[2] = 0;
              data[3] = 0;
              data[4] = 0;
              endOfSequencePacket.addData(data, 0, data.length);
              bytesSent += packetOutput(out, this.stream.getParent(), endOfSequencePacket, timecode, videoObj, this.workBuffer, sendChunkSize);
            }
          }
          // The stop event is logged and listeners are notified only once, because the flag is
          // cleared first.
          if (this.stream.getParent().isSendPlayStopLogEvent())
          {
            this.stream.getParent().setSendPlayStopLogEvent(false);
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), AbstractMessage$2.toString("", 19 + (54 + (19 + 54))), CodedInputStream$1.split(644 / 119, ""), 200, this.stream.getParent().getName());
            
            this.stream.getParent().notifyActionStop();
          }
          // Status code 2 followed by play stop ends the snapshot. sendPlayStop is cleared because
          // the stop has just been written.
          bytesSent += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0.0D, 0.0D);
          bytesSent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
          this.sendPlayStop = false;
          this.sendFirstKeyFrame = false;
        }
        this.playlistEnd = true;
      }
    }
    // Burst end is written only if at least one packet went out in this batch.
    if (this.startPacketsSent != this.packetsSent) {
      sendBurstEnd(out, this.stream.getParent());
    }
    return bytesSent;
  }
  
  /**
   * Wraps getPlayPackets, returning null on the caught exception; playAllInternal calls size() on
   * the result without a null check.
   */
  protected List<AMFPacket> getPlayPackets(IMediaStream mediaStream)
  {
    try
    {
      return mediaStream.getPlayPackets();
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
    return null;
  }
  
  protected AMFPacket getLastKeyFrame(IMediaStream mediaStream)
  {
    try
    {
      return mediaStream.getLastKeyFrame();
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
    return null;
  }
  
  protected AMFPacket getLastPacket(IMediaStream mediaStream)
  {
    try
    {
      return mediaStream.getLastPacket();
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
    return null;
  }
  
  /**
   * Scans backward and returns [last audio absolute timecode, last video absolute timecode], with
   * -1 for a type that is absent. It stops as soon as both are found. Example: a list ending with
   * video at 5020 and audio at 5000 returns {5000, 5020}.
   */
  protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
  {
    try
    {
      long[] timecodes = new long[2];
      timecodes[0] = -1L;
      timecodes[1] = -1L;
      for (int index = packets.size() - 1; index >= 0; index--)
      {
        AMFPacket packet = packets.get(index);
        int type = packet.getType();
        long absTimecode = packet.getAbsTimecode();
        if (type == 8)
        {
          if (timecodes[0] == -1L) {
            timecodes[0] = absTimecode;
          }
        }
        else if ((type == 9) && 
          (timecodes[1] == -1L)) {
          timecodes[1] = absTimecode;
        }
        if ((timecodes[0] >= 0L) && (timecodes[1] >= 0L)) {
          break;
        }
      }
      return timecodes;
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
    return null;
  }
  
  /**
   * Runs one pass, then, if that pass stopped at the switch target, moves the player to the switch
   * stream. The new stream is played in the same batch, so one burst end covers both passes.
   */
  protected int playAll(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
  {
    int bytesSent = 0;
    
    this.startPacketsSent = this.packetsSent;
    bytesSent += playAllInternal(mediaStream, out, audioObj, videoObj, dataObj, stats);
    
    IMediaStream switchStream = null;
    LivePlayerSwitch liveSwitchInfo = this.liveSwitch.get();
    // switchTimecodeFound is set only by playAllInternal when a current video packet reaches
    // switchTimecodeTarget.
    if ((liveSwitchInfo != null) && (liveSwitchInfo.switchTimecodeFound))
    {
      this.sendPlaySwitch = true;
      this.sendFirstAudioFrame = true;
      this.sendFirstVideoFrame = true;
      // switchVideoKeyFrameSeq holds the key frame's sequence minus one, so the next startIndex
      // lands exactly on the switch stream's key frame.
      this.lastSeq = liveSwitchInfo.switchVideoKeyFrameSeq;
      ((MediaStream)this.stream.getParent()).setJustName(liveSwitchInfo.getName());
      
      // The stream is renamed to the switch target first, so this lookup returns the new stream.
      switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
      this.stream.getParent().getPlayer().switchPlay();
      // Clearing the request here stops the switch logic in playAllInternal from running again for
      // the finished switch.
      this.liveSwitch.set(null);
    }
    if (switchStream != null) {
      bytesSent += playAllInternal(switchStream, out, audioObj, videoObj, dataObj, stats);
    }
    if (this.startPacketsSent != this.packetsSent) {
      sendBurstEnd(out, this.stream.getParent());
    }
    return bytesSent;
  }
  
  /**
   * One pass over mediaStream's play list, under lock. It waits for the buffer to fill, picks a
   * start index, measures lag from earlier trackers and chooses a video filter, tracks any pending
   * switch, then sends each packet with rebased timecodes and the extra start, config and marker
   * packets. Afterwards it updates the packet-size average and stores a LiveTracker for the bytes
   * written. Returns bytes written, or 0 when the stream is closed or play has ended.
   */
  protected int playAllInternal(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
  {
    int bytesSent = 0;
    if (!this.stream.getParent().isOpen()) {
      return 0;
    }
    if (this.playlistEnd) {
      return 0;
    }
    boolean receiveAudio;
    boolean receiveVideo;
    int receiveVideoFPS;
    // The reception flags are read under the stream's own monitor, so all three come from one
    // consistent moment.
    synchronized (this.stream.getParent())
    {
      receiveAudio = this.stream.getParent().isReceiveAudio();
      receiveVideo = this.stream.getParent().isReceiveVideo();
      receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
    }
    long now = System.currentTimeMillis();
    // Timecode logging records the wall-clock gap since the previous pass, 0 on the first pass.
    if (this.timecodeDebug != null)
    {
      long sinceLastLog = 0L;
      if (this.timecodeDebug.lastLogTime >= 0L) {
        sinceLastLog = now - this.timecodeDebug.lastLogTime;
      }
      this.timecodeDebug.lastLogTime = now;
      
      String message = AbstractParser$1.equals(21 + 114, "") + this.stream.getParent().getContextStr() + AbstractMessageLite$1.startsWith("", -26 - -34, 49) + sinceLastLog;
      if (this.isDebugLog) {
        WMSLoggerFactory.getLogger(null).debug(message);
      } else {
        WMSLoggerFactory.getLogger(null).info(message);
      }
    }
    synchronized (this.lock)
    {
      LivePlayerSwitch liveSwitchInfo = this.liveSwitch.get();
      
      List<AMFPacket> playPackets = getPlayPackets(mediaStream);
      AMFPacket lastKeyFrame = mediaStream.getLastKeyFrame();
      // Capabilities are checked once per session; checkStreamProperties is set again only by
      // resetInternal.
      if (this.checkStreamProperties)
      {
        this.isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
        if (this.burstCheckEnabled) {
          this.isBurstCapable = isBurstCapable(this.stream.getParent());
        }
        IClient liveClient = this.stream.getParent().getClient();
        // Clients reporting live repeater capabilities get source timecodes from then on.
        if ((liveClient != null) && (liveClient.getLiveRepeaterCapabilities() > 0)) {
          this.sendOriginalTimecodes = true;
        }
        this.checkStreamProperties = false;
      }
      IClient client = this.stream.getParent().getClient();
      int sendChunkSize = client.getSendChunkSize();
      // bit mask of video frame types to send; 7 sends all frames
      int videoFilter = 7;
      
      // Set when the lag passes behindDropAudio, so that audio packets are skipped for this pass.
      boolean dropAudio = false;
      
      long behindTime = 0L;
      // Key frame chosen by the instant-on scan; when it stays null, the first-key-frame block
      // falls back to the stream's last key frame.
      AMFPacket startKeyFrame = null;
      
      LiveTracker tracker = null;
      
      ClientWriteListener writeListener = client.getWriteListener();
      // The key includes the stream src, so trackers for different streams of one client do not
      // mix.
      String trackerKey = ByteString$2.subSequence("", 62 + (49 + 62) + 49) + this.stream.getParent().getSrc();
      
      int packetCount = playPackets.size();
      // break bufferFill skips all sending for this pass, but the averaging, debug log and tracker
      // storage after the block still run.
      bufferFill:
      {
        if (packetCount == 0)
        {
          this.bufferEmptyOnce = true;
        }
        else
        {
          AMFPacket firstPacket = playPackets.get(0);
          if ((this.waitForBufferFill) && (this.sendFirstKeyFrame))
          {
            boolean waitForFill = true;
            // Example: a buffer time of 3000 with maximumLiveLatency 8000 gives a fillTime of
            // 3000, and the first waiting pass records its start time.
            long fillTime = Math.min(this.stream.getParent().getBufferTime(), this.maximumLiveLatency);
            if (this.waitForBufferFillStarTime == -1L)
            {
              this.waitForBufferFillStarTime = now;
            }
            else if ((now - this.waitForBufferFillStarTime > fillTime) && (!this.waitForBufferKeyFrame)) {
              waitForFill = false;
            }
            if ((waitForFill) && (fillTime > 0L))
            {
              // Waits while the buffered span is below fillTime. Example: packets from 10000 to
              // 12000 span 2000, which is less than 3000, so nothing is sent yet.
              if (playPackets.get(packetCount - 1).getAbsTimecode() - firstPacket.getAbsTimecode() < fillTime) {
                break bufferFill;
              }
              // With waitForBufferKeyFrame set and no key frame known, the scan counts video
              // packets and stops at the third; three or more video packets without a key frame
              // keep the wait going.
              if ((this.waitForBufferKeyFrame) && (lastKeyFrame == null))
              {
                int videoCount = 0;
                for (int index = 0; (index < packetCount) && (
                  (playPackets.get(index).getType() != 9) || (++videoCount <= 2)); index++) {}
                if (videoCount > 2) {
                  break bufferFill;
                }
              }
            }
          }
          long firstSeq = firstPacket.getSeq();
          // Resumes right after lastSeq. Example: first seq 100 and lastSeq 120 give index 21; a
          // lastSeq older than the list gives a negative value, which is clamped to 0.
          int startIndex = this.lastSeq == -1L ? 0 : (int)(this.lastSeq - firstSeq + 1L);
          if (startIndex < 0) {
            startIndex = 0;
          }
          if (startIndex < packetCount)
          {
            // Instant-on runs only before the first key frame, and only while the list has never
            // been empty or waitForBufferFill is on. It replaces startIndex with a point about one
            // buffer time behind the newest packet.
            if (((!this.bufferEmptyOnce) || (this.waitForBufferFill)) && ((this.instantOn) && (this.sendFirstKeyFrame)))
            {
              long newestTimecode = -1L;
              int index = packetCount - 1;
              int bufferStartIndex = -1;
              this.trackerBufferTime = 0L;
              long bufferTime = this.stream.getParent().getBufferTime();
              // Walks backward over audio and video. newestTimecode is the newest such packet, and
              // bufferStartIndex becomes the first packet older than bufferTime. Example: with a
              // bufferTime of 2000 and the newest packet at 10000, a packet at 7900 (age 2100)
              // becomes the buffer start.
              for (; index >= 0; index--)
              {
                AMFPacket packet = playPackets.get(index);
                int type = packet.getType();
                if ((type == 9) || (type == 8))
                {
                  long absTimecode = packet.getAbsTimecode();
                  if (newestTimecode == -1L) {
                    newestTimecode = absTimecode;
                  } else {
                    if (bufferStartIndex == -1) {
                      // Tracks the backlog until the buffer start is found, so trackerBufferTime
                      // ends as the age of that start packet.
                      this.trackerBufferTime = (newestTimecode - absTimecode);
                    }
                    if ((bufferStartIndex == -1) && (newestTimecode - absTimecode > bufferTime)) {
                      bufferStartIndex = index;
                    }
                  }
                  if (type == 9)
                  {
                    boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
                    if (this.isEnhancedSeekCapable)
                    {
                      // With enhanced seek the key frame must lie at or behind the buffer start,
                      // and the scan continues until it is also at least instantOnBufferTime old,
                      // or until the list runs out.
                      if ((bufferStartIndex != -1) && (isKeyFrame))
                      {
                        startKeyFrame = packet;
                        if ((this.instantOnBufferTime <= 0) || (newestTimecode - absTimecode >= this.instantOnBufferTime)) {
                          break;
                        }
                      }
                    }
                    else if (isKeyFrame) {
                      // Without enhanced seek the scan stops at the buffer start, leaving
                      // startKeyFrame as the oldest key frame between the newest packet and that
                      // start.
                      startKeyFrame = packet;
                    }
                  }
                  if ((!this.isEnhancedSeekCapable) && (bufferStartIndex != -1)) {
                    break;
                  }
                }
              }
              // With no packet older than bufferTime, the pass starts from the first packet.
              startIndex = bufferStartIndex < 0 ? 0 : bufferStartIndex;
            }
            // If the first packet to send does not directly follow lastSeq, packets were lost from
            // the buffer, so video waits for a key frame.
            if ((startIndex == 0) && (this.lastSeq != -1L) && (playPackets.get(startIndex).getSeq() != this.lastSeq + 1L)) {
              this.waitForKeyFrame = true;
            }
            ClientResponseTracker lastTracker = writeListener.getLastTracker();
            
            LiveTracker sentTracker = lastTracker == null ? null : (LiveTracker)lastTracker.getInfo(trackerKey);
            // Lag is measured only when the client's last finished write carried one of this
            // session's trackers and a newer tracker has been sent since.
            if ((sentTracker != null) && (this.lastSentLiveTracker != null) && (sentTracker.trackerSeq >= this.trackerStartSeq))
            {
              long sent = lastTracker.getSent();
              long size = lastTracker.getSize();
              // timecode the client has received so far, interpolated over the last write
              long deliveredTC = sentTracker.firstTC + (sentTracker.lastTC - sentTracker.firstTC) * sent / size;
              
              // Example: if the last write covered 1000 to 2000 with 300 of 1000 bytes sent, the
              // delivered timecode is 1300. With a newest sent timecode of 5000 and a backlog of
              // 500, behindTime is 3200; that exceeds the default 3000, so audio is dropped and
              // the filter becomes 0.
              behindTime = this.lastSentLiveTracker.lastTC - deliveredTC - this.trackerBufferTime;
              // Thresholds are tested from largest to smallest, so only the strongest matching
              // video filter applies.
              if (!this.disableLowBandwidthThrottling)
              {
                if (behindTime > this.behindDropAudio) {
                  dropAudio = true;
                }
                if (behindTime > this.behindDropKFrames) {
                  videoFilter = 0;
                } else if (behindTime > this.behindDropPFrames) {
                  videoFilter = 1;
                } else if (behindTime > this.behindDropDFrames) {
                  videoFilter = 3;
                }
              }
              if (this.lastTCFilter != videoFilter) {
                WMSLoggerFactory.getLogger(LivePlayer.class).debug(AbstractParser$1.equals(57 + (57 + 86 + 86), "") + trackerKey + CodedInputStream$1.split(41 + (41 + 36 + 36), "") + this.lastTCFilter + "" + videoFilter + ByteString$2.subSequence("", 57 + (43 + (43 + 57))) + behindTime + CodedInputStream$1.split(17 + 32, "") + this.lastSentLiveTracker.lastTC + AbstractMessageLite$1.startsWith("", 47 * 19, 24) + sentTracker.lastTC + ByteString$2.subSequence("", 47 * 53) + this.trackerBufferTime + AbstractMessage$2.toString("", 64 + 13) + this.lastTC);
              }
              this.lastTCFilter = videoFilter;
            }
            this.lastTCOffset = behindTime;
            // Negative FPS settings narrow the filter: -2 drops disposable frames when all would
            // be sent, and -3 keeps only key frames and waits for the next one.
            if (receiveVideoFPS < -1) {
              if ((receiveVideoFPS == -2) && (videoFilter == 7))
              {
                videoFilter = 3;
              }
              else if ((receiveVideoFPS == -3) && ((videoFilter == 7) || (videoFilter == 3)))
              {
                videoFilter = 1;
                this.waitForKeyFrame = true;
              }
            }
            // Offsets in milliseconds up to this size are treated as already aligned.
            int switchThreshold = 300;
            if (liveSwitchInfo != null)
            {
              IMediaStream switchStream = this.stream.getParent().getStreams().getStream(liveSwitchInfo.getName());
              
              List<AMFPacket> switchPackets = null;
              if (switchStream != null) {
                switchPackets = switchStream.getPlayPackets();
              }
              // switchMode -1 means not yet decided. Transition 12 forces mode 1 with an offset of
              // 0; otherwise the newest timecodes of the two streams are compared.
              if (liveSwitchInfo.switchMode == -1)
              {
                if (liveSwitchInfo.getPlayerTransition() == 12) {
                  liveSwitchInfo.switchMode = 1;
                }
                long timecodeOffset = 0L;
                if (liveSwitchInfo.switchMode == -1)
                {
                  int switchMode = 1;
                  if ((switchPackets != null) && (switchPackets.size() > 0))
                  {
                    // The offsets compare the newest audio with the newest audio, and the newest
                    // video with the newest video. Example: current audio 5000 and video 5020
                    // against switch audio 5200 and video 5100 give offsets of 200 and 80.
                    long[] currentTimecodes = getLastPacketTimecodes(playPackets);
                    
                    long[] switchTimecodes = getLastPacketTimecodes(switchPackets);
                    
                    long audioOffset = -1L;
                    boolean hasAudioOffset = false;
                    long videoOffset = -1L;
                    boolean hasVideoOffset = false;
                    if ((currentTimecodes[0] >= 0L) && (switchTimecodes[0] >= 0L))
                    {
                      audioOffset = switchTimecodes[0] - currentTimecodes[0];
                      hasAudioOffset = true;
                    }
                    if ((currentTimecodes[1] >= 0L) && (switchTimecodes[1] >= 0L))
                    {
                      videoOffset = switchTimecodes[1] - currentTimecodes[1];
                      hasVideoOffset = true;
                    }
                    // The offset with the smaller magnitude wins, 80 in the example; because that
                    // is at most 300, mode 0 is chosen with no timecode shift.
                    if ((hasAudioOffset) && (hasVideoOffset))
                    {
                      if (Math.abs(videoOffset) < Math.abs(audioOffset)) {
                        timecodeOffset = videoOffset;
                      } else {
                        timecodeOffset = audioOffset;
                      }
                    }
                    else if (hasVideoOffset) {
                      timecodeOffset = videoOffset;
                    } else {
                      timecodeOffset = audioOffset;
                    }
                    if (Math.abs(timecodeOffset) <= switchThreshold) {
                      switchMode = 0;
                    }
                  }
                  liveSwitchInfo.switchMode = switchMode;
                }
                switch (liveSwitchInfo.switchMode)
                {
                case 0: 
                  liveSwitchInfo.switchTimecodeOffset = 0L;
                  
                  break;
                case 1: 
                  liveSwitchInfo.switchTimecodeOffset = timecodeOffset;
                  
                  break;
                default: 
                  break;
                }
              }
              // Picks where to begin in the switch stream: as far back from its end as the current
              // stream's unsent span, so both streams reach the same point.
              if ((liveSwitchInfo.lastSeq == -1L) && (switchPackets != null))
              {
                int switchCount = switchPackets.size();
                if (switchCount > 0)
                {
                  long audioStart = -1L;
                  long audioEnd = -1L;
                  long videoStart = -1L;
                  long videoEnd = -1L;
                  for (int index = startIndex; index < packetCount; index++)
                  {
                    AMFPacket packet = playPackets.get(index);
                    int type = packet.getType();
                    long absTimecode = packet.getAbsTimecode();
                    if (type == 8)
                    {
                      if (audioStart == -1L) {
                        audioStart = absTimecode;
                      }
                      audioEnd = absTimecode;
                    }
                    else if (type == 9)
                    {
                      if (videoStart == -1L) {
                        videoStart = absTimecode;
                      }
                      videoEnd = absTimecode;
                    }
                  }
                  // Unsent span of the current stream, the larger of its audio and video spans
                  // from startIndex on.
                  long duration = Math.max(videoEnd - videoStart, audioEnd - audioStart);
                  
                  long switchAudioEnd = -1L;
                  long switchVideoEnd = -1L;
                  int switchIndex = -1;
                  // Walks the switch stream backward until an audio or video packet is at least
                  // that span older than the newest of its own type.
                  for (int index = switchCount - 1; index >= 0; index--)
                  {
                    AMFPacket packet = switchPackets.get(index);
                    int type = packet.getType();
                    long absTimecode = packet.getAbsTimecode();
                    if (type == 8)
                    {
                      if (switchAudioEnd == -1L)
                      {
                        switchAudioEnd = absTimecode;
                      }
                      else if (switchAudioEnd - absTimecode >= duration)
                      {
                        switchIndex = index;
                        break;
                      }
                    }
                    else if (type == 9)
                    {
                      if (switchVideoEnd == -1L)
                      {
                        switchVideoEnd = absTimecode;
                      }
                      else if (switchVideoEnd - absTimecode >= duration)
                      {
                        switchIndex = index;
                        break;
                      }
                    }
                  }
                  // If the switch stream is shorter than the span, it starts from its first
                  // packet.
                  if (switchIndex < 0) {
                    switchIndex = 0;
                  }
                  liveSwitchInfo.lastSeq = switchPackets.get(switchIndex).getSeq();
                }
              }
              // Scans forward from just after lastSeq for the first switch-stream key frame,
              // advancing lastSeq as it goes, so later passes continue the search where this one
              // stopped.
              if ((liveSwitchInfo.lastSeq >= 0L) && (liveSwitchInfo.switchVideoKeyFrameSeq < 0L) && (switchPackets != null))
              {
                int switchCount = switchPackets.size();
                if (switchCount > 0)
                {
                  long switchFirstSeq = switchPackets.get(0).getSeq();
                  int switchStart = liveSwitchInfo.lastSeq == -1L ? 0 : (int)(liveSwitchInfo.lastSeq - switchFirstSeq + 1L);
                  if (switchStart < 0) {
                    switchStart = 0;
                  }
                  if (switchStart < switchCount)
                  {
                    for (int index = switchStart; index < switchCount; index++)
                    {
                      AMFPacket packet = switchPackets.get(index);
                      
                      long seq = packet.getSeq();
                      int type = packet.getType();
                      
                      liveSwitchInfo.lastSeq = seq;
                      if ((type == 9) && (FLVUtils.isVideoKeyFrame(packet)))
                      {
                        long absTimecode = packet.getAbsTimecode();
                        
                        // Stores seq minus one so that playAll, by setting lastSeq to it, makes
                        // the next pass start on this key frame.
                        liveSwitchInfo.switchVideoKeyFrameSeq = (seq - 1L);
                        // The current stream plays until its video reaches the key frame's
                        // timecode minus the offset; in mode 0 that is the key frame's own
                        // timecode.
                        liveSwitchInfo.switchTimecodeTarget = (absTimecode - liveSwitchInfo.switchTimecodeOffset);
                        break;
                      }
                    }
                  }
                }
              }
            }
            // After the session has started, video turned back on must restart at a key frame.
            if ((!this.sendFirstKeyFrame) && (this.lastReceiveVideo != receiveVideo))
            {
              if (receiveVideo) {
                this.waitForKeyFrame = true;
              }
              this.lastReceiveVideo = receiveVideo;
            }
            checkWorkBuffer(sendChunkSize);
            long lastProcessedSeq = -1L;
            int packetIndex = startIndex;
            while (packetIndex < packetCount)
            {
              AMFPacket packet = playPackets.get(packetIndex);
              AMFObj packetObj = null;
              long absTimecode = packet.getAbsTimecode();
              long timecode = 0L;
              int type = packet.getType();
              
              int packetSize = 0;
              // The first current video packet at or past the target ends this pass before it is
              // sent, and playAll then continues with the switch stream.
              if ((liveSwitchInfo != null) && (type == 9) && ((liveSwitchInfo.switchVideoKeyFrameSeq >= 0L) && (absTimecode >= liveSwitchInfo.switchTimecodeTarget) && (!liveSwitchInfo.switchTimecodeFound)))
              {
                liveSwitchInfo.switchTimecodeFound = true;
                
                break;
              }
              // Type 8 is sent through audioObj, 9 through videoObj, 15 and 18 through dataObj.
              // Any other type is logged and not sent.
              switch (type)
              {
              case 8: 
                if ((!receiveAudio) || (dropAudio)) {
                  break;
                }
                // The first packet of any type fixes firstPacketTC. Example: with firstPacketTC
                // 50000, an audio packet at 50040 is sent with timecode 40.
                if (this.firstPacketTC == -1L)
                {
                  timecode = 0L;
                  this.firstPacketTC = absTimecode;
                }
                else
                {
                  timecode = absTimecode - this.firstPacketTC;
                }
                if (this.sendOriginalTimecodes) {
                  timecode = absTimecode;
                }
                // Audio or video older than firstPacketTC, with a negative timecode, is skipped
                // rather than sent.
                if (timecode < 0L) {
                  break;
                }
                packetObj = audioObj;
                this.lastTC = timecode;
                this.lastAudioTC = timecode;
                
                packetSize = packet.getSize();
                stats[0] += packetSize;
                stats[1] += 1L;
                
                break;
              case 9: 
              {
                int firstByte = packet.getFirstByte();
                int videoCodec = FLVUtils.getVideoCodec(firstByte);
                // When video reception is off, codecs 7 and 12 still pass so that their header can
                // be sent truncated below; other codecs are skipped.
                if ((!receiveVideo) && ((videoCodec != 7) && (videoCodec != 12))) {
                  break;
                }
                boolean sendFrame = videoFilter == 7;
                if (!sendFrame) {
                  sendFrame = testVideoFrame(videoFilter, firstByte);
                }
                if (sendFrame)
                {
                  // Frames before the awaited key frame are skipped without being counted in
                  // stats.
                  if (this.waitForKeyFrame)
                  {
                    if (!FLVUtils.isVideoKeyFrame(packet)) {
                      break;
                    }
                    WMSLoggerFactory.getLogger(LivePlayer.class).debug(AbstractParser$1.equals(25 * 15, ""));
                    
                    this.waitForKeyFrame = false;
                  }
                  if (this.firstPacketTC == -1L)
                  {
                    timecode = 0L;
                    this.firstPacketTC = absTimecode;
                  }
                  else
                  {
                    timecode = absTimecode - this.firstPacketTC;
                  }
                  if (this.sendOriginalTimecodes) {
                    timecode = absTimecode;
                  }
                  if (timecode < 0L) {
                    break;
                  }
                  packetObj = videoObj;
                  this.lastTC = timecode;
                  this.lastVideoTC = timecode;
                  // With reception off, a clone is truncated to at most 5 bytes, keeping the
                  // packet in the play list whole for other readers.
                  if ((!receiveVideo) && ((videoCodec == 7) || (videoCodec == 12)))
                  {
                    int truncatedSize = Math.min(packet.getSize(), 5);
                    packet = packet.clone();
                    packet.truncatePacket(truncatedSize);
                  }
                  packetSize = packet.getSize();
                  stats[2] += packetSize;
                  stats[3] += 1L;
                  break;
                }
                // Frames rejected by the filter are counted in stats slots 6 and 7 instead of the
                // video slots.
                packetSize = packet.getSize();
                stats[6] += packetSize;
                stats[7] += 1L;
                break;
              }
              case 15: 
              case 18: 
                if (this.firstPacketTC == -1L)
                {
                  timecode = 0L;
                  this.firstPacketTC = absTimecode;
                }
                else
                {
                  timecode = absTimecode - this.firstPacketTC;
                }
                if (this.sendOriginalTimecodes) {
                  timecode = absTimecode;
                }
                // Unlike audio and video, data packets with negative timecodes are sent at
                // timecode 0.
                if (timecode < 0L) {
                  timecode = 0L;
                }
                packetObj = dataObj;
                this.lastTC = timecode;
                this.lastDataTC = timecode;
                
                stats[4] += packet.getSize();
                stats[5] += 1L;
                
                break;
              default: 
                WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(AbstractMessageLite$1.startsWith("", 21 * 29, 80) + packet.getType());
                break;
              }
              // Example: with a count of 9, slot 1 loses its old size from the total and takes the
              // new size before the count moves to 10.
              if (packetSize > 0)
              {
                this.avgPacketSizeTotal -= this.avgPacketSizes[((int)(this.avgPacketSizeCount % this.avgPacketSizes.length))];
                this.avgPacketSizeTotal += packetSize;
                
                this.avgPacketSizes[((int)(this.avgPacketSizeCount % this.avgPacketSizes.length))] = packetSize;
                this.avgPacketSizeCount += 1L;
              }
              // packetObj is still null for skipped or unknown packets, so nothing below runs for
              // them.
              if (packetObj != null)
              {
                // Play start carries the first sent timecode and, unless original timecodes are
                // used, firstPacketTC as the base.
                if (!this.sentPlayStart)
                {
                  if (this.sendPlayStop)
                  {
                    bytesSent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
                    
                    this.sendPlayStop = false;
                  }
                  bytesSent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, this.sendOriginalTimecodes ? 0L : this.firstPacketTC);
                  
                  this.sentPlayStart = true;
                  this.sendPlayStop = true;
                  this.stream.getParent().setSendPlayStopLogEvent(true);
                  WMSLoggerFactory.putGlobalLogValue(AbstractMessage$2.toString("", 118 - 83), new Long(0L));
                  
                  WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), ByteString$2.subSequence("", 39 + 94), ByteString$2.subSequence("", 53 + (53 + 47 + 47)), 200, this.stream.getParent().getName());
                  
                  this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart, this.playLen, this.playTransition);
                  dataObj.setNew(true);
                  audioObj.setNew(true);
                  videoObj.setNew(true);
                }
                // After a switch, a live play-switch message and the new stream's metadata precede
                // its first packet.
                if (this.sendPlaySwitch)
                {
                  this.sendPlaySwitch = false;
                  bytesSent += this.stream.getParent().sendLivePlaySwitch(out, mediaStream.getName(), timecode);
                  
                  IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
                  if (metaDataProvider != null)
                  {
                    List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
                    metaDataProvider.onStreamStart(metaDataPackets, packet.getAbsTimecode());
                    if (metaDataPackets.size() > 0)
                    {
                      for (AMFPacket metaDataPacket : metaDataPackets) {
                        bytesSent += packetOutput(out, this.stream.getParent(), metaDataPacket, timecode, dataObj, this.workBuffer, sendChunkSize);
                      }
                    }
                  }
                }
                // One tracker per pass spans the absolute timecodes of the first and last packets
                // that reached this point.
                if (tracker == null)
                {
                  tracker = new LiveTracker();
                  tracker.firstTC = absTimecode;
                }
                tracker.lastTC = absTimecode;
                
                boolean wrapEnhancedSeek = false;
                // The first sent packet brings in metadata, codec config and the start key frame
                // ahead of it, all at that packet's timecode.
                if (this.sendFirstKeyFrame)
                {
                  IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
                  if (metaDataProvider != null)
                  {
                    List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
                    metaDataProvider.onStreamStart(metaDataPackets, packet.getAbsTimecode());
                    if (metaDataPackets.size() > 0)
                    {
                      ResponseFunction seekMessage = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
                      
                      seekMessage.createSeekMessage(AbstractParser$1.equals(-56 - 51, ""));
                      seekMessage.setSrc(this.stream.getParent().getSrc());
                      seekMessage.setType(18);
                      seekMessage.setTimecode(timecode);
                      AMFDataObj seekBody = new AMFDataObj();
                      
                      seekBody.put(AbstractParser$1.equals(108 + (26 + (108 + 26)), ""), new AMFDataItem(AbstractMessageLite$1.startsWith("", 45 + (89 + (45 + 89)), 103)));
                      
                      seekMessage.addBody(seekBody);
                      bytesSent += seekMessage.write(out, true, sendChunkSize);
                      for (AMFPacket metaDataPacket : metaDataPackets)
                      {
                        AMFDataList dataList = null;
                        ByteBuffer dataBuffer = metaDataPacket.getDataBuffer();
                        if ((dataBuffer != null) && (dataBuffer.limit() > 0)) {
                          dataList = new AMFDataList(dataBuffer);
                        }
                        if (this.stream.getParent().getStreams().getAppInstance().getProperties().getPropertyBoolean(ByteString$2.subSequence("", 103 + 83), false))
                        {
                          String matchFlashVer = this.stream.getParent().getStreams().getAppInstance().getProperties().getPropertyStr(ByteString$2.subSequence("", 60 + (15 + (60 + 15))), "");
                          String flashVer = client.getFlashVer();
                          String clientProperty = client.getProperties().getPropertyStr(AbstractParser$1.equals(29 * 57, ""), "");
                          if (!matchFlashVer.isEmpty()) {
                            if (matchFlashVer.endsWith("")) {
                              if (flashVer.startsWith(matchFlashVer.substring(0, matchFlashVer.length() - 1))) {
                                dataList.add(0, new AMFDataItem(AbstractParser$1.equals(10 + (70 + (10 + 70)), "")));
                              }
                            } else if ((flashVer.equals(matchFlashVer)) || (clientProperty.equals(matchFlashVer))) {
                              dataList.add(0, new AMFDataItem(AbstractParser$1.equals(123 + 53, "")));
                            }
                          } else {
                            WMSLoggerFactory.getLogger(null).error(AbstractParser$1.equals(51 * 9, ""));
                          }
                        }
                        byte[] data = dataList.serialize();
                        AMFPacket dataPacket = new AMFPacket(18, 0, data.length);
                        dataPacket.addData(data, 0, data.length);
                        
                        bytesSent += packetOutput(out, this.stream.getParent(), dataPacket, timecode, dataObj, this.workBuffer, sendChunkSize);
                      }
                    }
                  }
                  // foundStartKeyFrame records whether the key frame came from the instant-on
                  // scan, which is a position in the current list, or from the stream's last key
                  // frame.
                  boolean foundStartKeyFrame = true;
                  if (startKeyFrame == null)
                  {
                    startKeyFrame = getLastKeyFrame(mediaStream);
                    foundStartKeyFrame = false;
                  }
                  // Without video reception no key frame is sent.
                  if (!receiveVideo) {
                    startKeyFrame = null;
                  }
                  if (startKeyFrame != null)
                  {
                    // Config is sent before the key frame once, and wrapEnhancedSeek makes the
                    // start and end markers bracket the key frame and the frames replayed after
                    // it.
                    if (this.sendFirstVideoFrame)
                    {
                      AMFPacket videoCodecConfigPacket = mediaStream.getVideoCodecConfigPacket(startKeyFrame.getAbsTimecode());
                      if (videoCodecConfigPacket != null) {
                        bytesSent += packetOutput(out, this.stream.getParent(), videoCodecConfigPacket, timecode, packetObj, this.workBuffer, sendChunkSize);
                      }
                      this.sendFirstVideoFrame = false;
                      wrapEnhancedSeek = true;
                    }
                    if ((wrapEnhancedSeek) && (this.isEnhancedSeekCapable)) {
                      bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), startKeyFrame.getFirstByte(), true), timecode, packetObj, this.workBuffer, sendChunkSize);
                    }
                    stats[2] += startKeyFrame.getSize();
                    stats[3] += 1L;
                    bytesSent += packetOutput(out, this.stream.getParent(), startKeyFrame, timecode, videoObj, this.workBuffer, sendChunkSize);
                    
                    videoObj.setNew(true);
                    int videoCodec = FLVUtils.getVideoCodec(startKeyFrame);
                    if (this.isEnhancedSeekCapable)
                    {
                      // List index of the start key frame relative to firstSeq, used as the replay
                      // starting point.
                      int keyFrameIndex = (int)(startKeyFrame.getSeq() - firstSeq + 1L);
                      if (foundStartKeyFrame) {
                        this.waitForKeyFrame = false;
                      }
                      // replay the video frames between the start key frame and the current packet
                      if ((foundStartKeyFrame) && ((keyFrameIndex >= 0) && (keyFrameIndex < packetCount)))
                      {
                        // Resends video from the key frame up to the current packet, all at the
                        // current timecode, so the decoder can rebuild the frames between them.
                        // For codecs other than 7 and 12, and for packets under 5 bytes, frame
                        // type 3 is skipped.
                        for (int index = keyFrameIndex; index < packetIndex; index++)
                        {
                          AMFPacket videoPacket = playPackets.get(index);
                          if (videoPacket.getType() == 9)
                          {
                            if (((videoCodec != 7) && (videoCodec != 12)) || (videoPacket.getSize() < 5))
                            {
                              if (FLVUtils.getFrameType(videoPacket.getFirstByte()) == 3) {
                                continue;
                              }
                            }
                            else
                            {
                              // For codecs 7 and 12, a clone gets the 3-byte field at offset 2
                              // shifted by the frame's distance from the current packet. Example:
                              // a frame at 960 with a current packet at 1000 and a field of 0
                              // becomes -40.
                              videoPacket = videoPacket.clone(true);
                              byte[] data = videoPacket.getData();
                              BufferUtils.intToByteArray((int)(FLVUtils.getVideoTimecodeOffset(data) + (videoPacket.getAbsTimecode() - packet.getAbsTimecode())), data, 2, 3);
                            }
                            stats[2] += videoPacket.getSize();
                            stats[3] += 1L;
                            bytesSent += packetOutput(out, this.stream.getParent(), videoPacket, timecode, videoObj, this.workBuffer, sendChunkSize);
                          }
                        }
                      }
                    }
                    if ((wrapEnhancedSeek) && (this.isEnhancedSeekCapable)) {
                      bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), startKeyFrame.getFirstByte(), false), timecode, packetObj, this.workBuffer, sendChunkSize);
                    }
                    wrapEnhancedSeek = false;
                  }
                  // From now on only trackers from this session count toward lag.
                  this.trackerStartSeq = tracker.trackerSeq;
                  
                  this.sendFirstKeyFrame = false;
                  
                  this.lastReceiveAudio = receiveAudio;
                  this.lastReceiveVideo = receiveVideo;
                  this.lastReceiveVideoFPS = receiveVideoFPS;
                }
                else if (this.lastReceiveAudio != receiveAudio)
                {
                  // After the start, re-enabling audio sends a play-seek message; either change
                  // writes an empty audio packet.
                  if (receiveAudio) {
                    bytesSent += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), timecode);
                  }
                  AMFPacket audioPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
                  if (audioPacket != null)
                  {
                    stats[0] += 0L;
                    stats[1] += 1L;
                    bytesSent += packetOutput(out, this.stream.getParent(), audioPacket, timecode, audioObj, this.workBuffer, sendChunkSize);
                  }
                  this.lastReceiveAudio = receiveAudio;
                }
                // The first audio packet gets an empty audio packet and audio config ahead of it.
                // The first video packet gets video config, and the packet itself is then wrapped
                // in enhanced-seek markers.
                if ((this.sendFirstAudioFrame) || (this.sendFirstVideoFrame))
                {
                  if ((type == 8) && (this.sendFirstAudioFrame))
                  {
                    AMFPacket audioPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
                    if (audioPacket != null)
                    {
                      stats[0] += 0L;
                      stats[1] += 1L;
                      bytesSent += packetOutput(out, this.stream.getParent(), audioPacket, timecode, audioObj, this.workBuffer, sendChunkSize);
                      audioObj.setNew(true);
                    }
                    AMFPacket audioCodecConfigPacket = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
                    if (audioCodecConfigPacket != null) {
                      bytesSent += packetOutput(out, this.stream.getParent(), audioCodecConfigPacket, timecode, packetObj, this.workBuffer, sendChunkSize);
                    }
                    this.sendFirstAudioFrame = false;
                  }
                  else if ((type == 9) && (this.sendFirstVideoFrame))
                  {
                    AMFPacket videoCodecConfigPacket = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
                    if (videoCodecConfigPacket != null) {
                      bytesSent += packetOutput(out, this.stream.getParent(), videoCodecConfigPacket, timecode, packetObj, this.workBuffer, sendChunkSize);
                    }
                    this.sendFirstVideoFrame = false;
                    wrapEnhancedSeek = true;
                  }
                }
                // Each of the first 30 packets per type re-anchors the reference; later ones log
                // header byte, size, timecode, delta and drift.
                if (this.timecodeDebug != null)
                {
                  long debugNow = System.currentTimeMillis();
                  if (type == 8)
                  {
                    if (this.timecodeDebug.audioCount < 30)
                    {
                      this.timecodeDebug.audioStartTime = debugNow;
                      this.timecodeDebug.audioStartTC = timecode;
                      this.timecodeDebug.audioCount += 1;
                      this.timecodeDebug.audioLastTC = timecode;
                    }
                    else
                    {
                      String firstByteStr = StringUtils.intToHexStr(packet.getFirstByte() & 0xFF, 2);
                      String sizeStr = StringUtils.intToStr(packet.getSize(), 5);
                      
                      // Drift is the expected wall time minus now. Example: anchored at wall time
                      // 1000 with timecode 0, timecode 2000 logged at 3100 gives -100.
                      long drift = this.timecodeDebug.audioStartTime + (timecode - this.timecodeDebug.audioStartTC) - debugNow;
                      
                      String driftStr = drift + "";
                      if (drift > 0L) {
                        driftStr = " " + drift;
                      }
                      long delta = timecode - this.timecodeDebug.audioLastTC;
                      
                      String message = AbstractParser$1.equals(13 - -42, "") + this.stream.getParent().getContextStr() + AbstractMessageLite$1.startsWith("", 44 + (16 + 44) + 16, 10) + firstByteStr + AbstractParser$1.equals(35 + 98, "") + sizeStr + AbstractMessage$2.toString("", 68 - 59) + timecode + "" + delta + "" + debugNow + "" + driftStr;
                      if (this.isDebugLog) {
                        WMSLoggerFactory.getLogger(null).debug(message);
                      } else {
                        WMSLoggerFactory.getLogger(null).info(message);
                      }
                      this.timecodeDebug.audioLastTC = timecode;
                    }
                  }
                  else if (type == 9) {
                    if (this.timecodeDebug.videoCount < 30)
                    {
                      this.timecodeDebug.videoStartTime = debugNow;
                      this.timecodeDebug.videoStartTC = timecode;
                      this.timecodeDebug.videoLastTC = timecode;
                      this.timecodeDebug.videoCount += 1;
                    }
                    else
                    {
                      String firstByteStr = StringUtils.intToHexStr(packet.getFirstByte() & 0xFF, 2);
                      String sizeStr = StringUtils.intToStr(packet.getSize(), 5);
                      
                      long drift = this.timecodeDebug.videoStartTime + (timecode - this.timecodeDebug.videoStartTC) - debugNow;
                      
                      String driftStr = drift + "";
                      if (drift > 0L) {
                        driftStr = " " + drift;
                      }
                      long delta = timecode - this.timecodeDebug.videoLastTC;
                      
                      String message = ByteString$2.subSequence("", 51 + 35) + this.stream.getParent().getContextStr() + ByteString$2.subSequence("", 42 + (42 + 37) + 37) + firstByteStr + AbstractParser$1.equals(44 + 121, "") + sizeStr + ByteString$2.subSequence("", -10 - -64) + timecode + "" + delta + "" + debugNow + "" + driftStr;
                      if (this.isDebugLog) {
                        WMSLoggerFactory.getLogger(null).debug(message);
                      } else {
                        WMSLoggerFactory.getLogger(null).info(message);
                      }
                      this.timecodeDebug.videoLastTC = timecode;
                    }
                  }
                }
                // Markers wrap the packet only when its codec config was written just before it in
                // this step.
                if ((wrapEnhancedSeek) && (this.isEnhancedSeekCapable)) {
                  bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), timecode, packetObj, this.workBuffer, sendChunkSize);
                }
                bytesSent += packetOutput(out, this.stream.getParent(), packet, timecode, packetObj, this.workBuffer, sendChunkSize);
                if ((wrapEnhancedSeek) && (this.isEnhancedSeekCapable)) {
                  bytesSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), timecode, packetObj, this.workBuffer, sendChunkSize);
                }
              }
              lastProcessedSeq = packet.getSeq();
              // With a positive playLen, play ends once a relative timecode reaches
              // round(playLen). Example: playLen 10000.0 ends at a timecode of 10020.
              if ((!(this.playLen > 0.0D)) || (timecode < Math.round(this.playLen)))
              {
                packetIndex++;
                continue;
              }
              // Stop event, status 2 and play stop are written, and playlistEnd blocks further
              // passes until reset.
              if (this.stream.getParent().isSendPlayStopLogEvent())
              {
                this.stream.getParent().setSendPlayStopLogEvent(false);
                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), AbstractMessage$2.toString("", -12 - 14), AbstractMessageLite$1.startsWith("", 92 + (53 + 92 + 53), 35), 200, this.stream.getParent().getName());
                
                this.stream.getParent().notifyActionStop();
              }
              bytesSent += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0.0D, 0.0D);
              bytesSent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
              this.playlistEnd = true;
              break;
            }
            // Filters 0 and 1 leave the decoder without its reference frames, so the next pass
            // waits for a key frame.
            if ((videoFilter == 0) || (videoFilter == 1)) {
              this.waitForKeyFrame = true;
            }
            // lastSeq moves only if at least one packet was processed, including skipped ones.
            if (lastProcessedSeq != -1L) {
              this.lastSeq = lastProcessedSeq;
            }
          }
        }
      }
      long avgPacketSize = 0L;
      // The average is used only after more than 16 sizes have been recorded. Example: sizes
      // totalling 3360 average 420, which is below 500, so referenceWrite turns false.
      if (this.avgPacketSizeCount > this.avgPacketSizes.length << 1)
      {
        avgPacketSize = this.avgPacketSizeTotal / this.avgPacketSizes.length;
        if (this.referenceWritePacketSizeThreshold > 0) {
          this.referenceWrite = (avgPacketSize >= this.referenceWritePacketSizeThreshold);
        }
      }
      if (this.isDebugLog)
      {
        long debugNow = System.currentTimeMillis();
        long sinceLastSend = this.lastSendTime == -1L ? 0L : debugNow - this.lastSendTime;
        this.lastSendTime = debugNow;
        WMSLoggerFactory.getLogger(LivePlayer.class).debug(AbstractParser$1.equals(-1 - 22, "") + this.stream.getParent().getClientId() + CodedInputStream$1.split(47 - 48, "") + bytesSent + "" + avgPacketSize + AbstractMessageLite$1.startsWith("", 27 - 19, 7) + videoFilter + ByteString$2.subSequence("", 59 + (56 + (59 + 56))) + sinceLastSend + AbstractParser$1.equals(49 * 57, "") + behindTime + CodedInputStream$1.split(699 / 217, "") + this.referenceWrite);
      }
      // The tracker is attached to the pending write under trackerKey, so a later pass can read it
      // back through getLastTracker once that write progresses.
      if (tracker != null)
      {
        tracker.totalLen = bytesSent;
        
        this.lastSentLiveTracker = tracker;
        writeListener.getPendingTracker().putInfo(trackerKey, tracker);
      }
    }
    return bytesSent;
  }
  
  /**
   * A playLen of exactly 0 selects the single key-frame snapshot; anything else streams
   * continuously.
   */
  public int play(IMediaStream mediaStream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
  {
    try
    {
      if (this.playLen == 0.0D) {
        return playKeyFrame(mediaStream, out, audioObj, videoObj, dataObj, stats);
      }
      return playAll(mediaStream, out, audioObj, videoObj, dataObj, stats);
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
    return 0;
  }
  
  /**
   * Looks up the source by the player's current name, which playAll renames on a switch; a missing
   * source writes nothing.
   */
  public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
  {
    int bytesSent = 0;
    if (!this.stream.getParent().isOpen()) {
      return 0;
    }
    IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
    if (mediaStream != null) {
      bytesSent += play(mediaStream, out, audioObj, videoObj, dataObj, stats);
    }
    return bytesSent;
  }
  
  /**
   * Only reports whether the parent stream is open; no state changes.
   */
  public boolean play(IMediaStream mediaStream)
  {
    try
    {
      if (!this.stream.getParent().isOpen()) {
        return false;
      }
      return true;
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
    return false;
  }
  
  /**
   * A missing stream triggers stream-not-found only the first time; the flag is cleared either way
   * until resetInternal sets it again.
   */
  public boolean play()
  {
    IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
    if ((mediaStream == null) && (this.sendStreamNotFound)) {
      this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
    }
    this.sendStreamNotFound = false;
    
    return mediaStream != null;
  }
  
  /**
   * Only the resume point is cleared, under lock, so the next pass restarts from the start of the
   * play list.
   */
  public void close()
  {
    synchronized (this.lock)
    {
      this.lastSeq = -1L;
    }
  }
  
  /**
   * Returns all per-session state to its initial values under lock. Play start, config, key-frame
   * and buffer-fill logic then run again, and any pending switch is dropped. sendPlayStop is left
   * as is, so an owed stop is still written before the next play start.
   */
  protected void resetInternal(boolean resetAll, boolean lookupLastPacket)
  {
    synchronized (this.lock)
    {
      this.lastSeq = -1L;
      this.lastAudioTC = -1L;
      this.lastVideoTC = -1L;
      this.lastDataTC = -1L;
      
      this.lastTC = -1L;
      this.firstPacketTC = -1L;
      this.sendFirstKeyFrame = true;
      this.checkStreamProperties = true;
      this.sendFirstVideoFrame = true;
      this.sendFirstAudioFrame = true;
      this.sentPlayStart = false;
      this.lastSendTime = -1L;
      
      this.waitForKeyFrame = true;
      this.lastTCOffset = 0L;
      this.lastSentLiveTracker = null;
      this.trackerStartSeq = -1L;
      this.trackerBufferTime = 0L;
      this.lastReceiveAudio = true;
      this.lastReceiveVideo = true;
      this.lastReceiveVideoFPS = -1;
      this.playlistEnd = false;
      this.bufferEmptyOnce = false;
      this.sendStreamNotFound = true;
      this.waitForBufferFillStarTime = -1L;
      this.liveSwitch.set(null);
      this.sendPlaySwitch = false;
      // With lookup, lastSeq is set to the source's newest packet, so playback resumes with
      // packets that arrive afterwards.
      if (lookupLastPacket)
      {
        IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
        if (mediaStream != null)
        {
          AMFPacket lastPacket = getLastPacket(mediaStream);
          if (lastPacket != null) {
            this.lastSeq = lastPacket.getSeq();
          }
        }
      }
    }
  }
  
  /**
   * Logs a pending stop event with the last timecode and notifies listeners, then resets without
   * moving lastSeq to the source's newest packet.
   */
  public void resetNoLookup()
  {
    if (this.stream.getParent().isSendPlayStopLogEvent())
    {
      this.stream.getParent().setSendPlayStopLogEvent(false);
      WMSLoggerFactory.putGlobalLogValue(ByteString$2.subSequence("", 116 + (26 + 116) + 26), new Long(this.lastTC));
      
      WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), AbstractParser$1.equals(50 + 94, ""), AbstractMessageLite$1.startsWith("", 248 / 47, 30), 200, this.stream.getParent().getName());
      
      this.stream.getParent().notifyActionStop();
    }
    resetInternal(true, false);
  }
  
  /**
   * Same stop logging as resetNoLookup, then resets and positions lastSeq at the source's newest
   * packet.
   */
  public void reset(boolean resetAll)
  {
    if (this.stream.getParent().isSendPlayStopLogEvent())
    {
      this.stream.getParent().setSendPlayStopLogEvent(false);
      WMSLoggerFactory.putGlobalLogValue(AbstractParser$1.equals(245 / 50, ""), new Long(this.lastTC));
      
      WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), AbstractMessage$2.toString("", 809 / 244), CodedInputStream$1.split(61 + 59 + 59 + 61, ""), 200, this.stream.getParent().getName());
      
      this.stream.getParent().notifyActionStop();
    }
    resetInternal(resetAll, true);
  }
  
  /**
   * Pause, seek, buffer and shutdown requests have no effect on this player.
   */
  public void pause(int action, long location) {}
  
  public void pauseRaw(int action, long location) {}
  
  public void seek(int location) {}
  
  public void setBufferTime(int bufferTime) {}
  
  public void shutdown() {}
  
  public void stopName(String streamName, String oldStreamName, String streamType, String queryStr, double start, double len, int transition) {}
  
  /**
   * Optionally maps the requested name through the media caster mapping when the parent stream
   * type's definition enables it. It then stores the switch request atomically; playAllInternal
   * aligns the two streams and playAll completes the switch.
   */
  public void switchName(String streamName, String oldStreamName, String streamType, String queryStr, double start, double len, int transition)
  {
    IMediaStream parent = this.stream.getParent();
    IApplicationInstance appInstance = parent.getStreams().getAppInstance();
    String parentStreamType = this.stream.getParent().getStreamType();
    boolean mapName = false;
    StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(parentStreamType);
    if (streamDef != null) {
      mapName = streamDef.getProperties().getPropertyBoolean(AbstractMessage$2.toString("", 27 + (89 + 27) + 89), mapName);
    }
    if (mapName) {
      streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, parent.getClient(), streamName);
    }
    this.liveSwitch.set(new LivePlayerSwitch(streamName, oldStreamName, transition));
  }
  
  /**
   * Only stores the values; they take effect on the next play pass and in notifyActionPlay.
   */
  public void setName(String streamName, String oldStreamName, String streamType, String queryStr, double playStart, double playLen, int playTransition)
  {
    try
    {
      this.playStart = playStart;
      this.playLen = playLen;
      this.playTransition = playTransition;
    }
    catch (LivePlayer$ArrayOutOfBoundsException e) {}
  }
  
  public void interruptPlay() {}
  
  public void startPlay() {}
  
  public void switchPlay() {}
  
  /**
   * Publishes the last relative timecode, clamped to 0, as a global log value when a global log
   * value is not already set.
   */
  public void updateLoggingValues()
  {
    long lastTC = this.lastTC;
    if (lastTC < 0L) {
      lastTC = 0L;
    }
    if (!WMSLoggerFactory.isGlobalLogValueSet(AbstractMessage$2.toString("", 55 * 9)))
    {
      WMSLoggerFactory.putGlobalLogValue(AbstractMessage$2.toString("", 32 - -51), new Long(lastTC));
      
      return;
    }
  }
  
  /**
   * A live source reports no fixed length or size.
   */
  public double length()
  {
    return 0.0D;
  }
  
  public long size()
  {
    return 0L;
  }
  
  /**
   * Lag from the latest pass, in milliseconds.
   */
  public long getLastTimecodeOffset()
  {
    return this.lastTCOffset;
  }
  
  public long getLastSentVideoTC()
  {
    return this.lastVideoTC;
  }
  
  public long getLastSentAudioTC()
  {
    return this.lastAudioTC;
  }
  
  public long getLastSentDataTC()
  {
    return this.lastDataTC;
  }
  
  /**
   * Filter from the last lag check: 7 all frames, 3 without disposable frames, 1 key frames only,
   * 0 no video.
   */
  public int getLastVideoFilter()
  {
    return this.lastTCFilter;
  }
}
