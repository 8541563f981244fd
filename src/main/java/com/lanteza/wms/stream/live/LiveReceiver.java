/*
 * Receives a published live stream one chunk at a time and turns the chunks into complete audio,
 * video and data packets. Each completed packet gets its timecodes, plus an optional per-type
 * offset. Codec configuration packets are recorded in timecode-keyed maps, and H.264/H.265
 * payloads can optionally be rewritten. Metadata is merged with what was received before. Every
 * accepted packet goes two ways: into the pending list that maybeFlush periodically publishes as
 * the trimmed playPackets snapshot, and to any packetizer, transcoder and DVR runners through
 * newPacket. Runner setup waits until the stream has a name, and events that arrive earlier are
 * queued as PacketizerDelayHolder items and replayed in order. init must run before any other
 * call, and resetTimecodes and close rebuild the timing state.
 */
package com.lanteza.wms.stream.live;

import com.google.protobuf.AbstractMessage$2;
import com.google.protobuf.AbstractMessageLite$1;
import com.google.protobuf.AbstractParser$1;
import com.google.protobuf.ByteString$2;
import com.google.protobuf.CodedInputStream$1;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.als.ALSFrame;
import com.lanteza.wms.media.als.ALSUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver
		implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Per-type debug baselines. For each of the first 30 packets of a type, the start time and
	 * start timecode move forward to that packet, then stay fixed. After that, deltaAT measures
	 * how far later packets of that type run ahead of or behind the wall clock. lastTime holds the
	 * wall time of the previous flush, used to log the gap between flushes.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartTime = -1;
		long videoStartTimecode = -1;
		int videoCount = 0;

		long audioStartTime = -1;
		long audioStartTimecode = -1;
		int audioCount = 0;

		long dataStartTime = -1;
		long dataStartTimecode = -1;
		int dataCount = 0;

		long lastTime = -1;
	}

	/**
	 * One deferred event recorded while runners cannot be set up yet. flushDelayedHolders reads
	 * type as 1 metadata, 2 packet, 3 timecode reset, 4 close and 5 shutdown. Fields a type does
	 * not use keep their -1, null or false defaults.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean isWrapped = false;

		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean isWrapped)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.isWrapped = isWrapped;
		}
	}

	/**
	 * Set by init. Nearly every method dereferences it, so calling anything before init fails with
	 * a NullPointerException.
	 */
	private IMediaStream stream = null;

	public static final boolean DEFAULT_SORTPACKETS = false;
	public static final int DEFAULT_SORTBUFFERSIZE = 250;
	/**
	 * Completed packets waiting for the next flush when sorting is off. flushPackets appends them
	 * to the new play list and then clears this list. In sort mode packets go to packetSorter
	 * instead and this list stays empty.
	 */
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	/**
	 * Packet currently being assembled from chunks. It is null between packets: the ensure methods
	 * create it, and addVideoData sets it back to null once the packet completes. The audio and
	 * data fields below follow the same rule.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Incremented for each accepted audio, video or data packet. When sorting is off it becomes
	 * the packet's sequence number, and it ages maxTimecode. close resets it; resetTimecodes does
	 * not.
	 */
	private long packetCounter = 0;
	/**
	 * Sequence source used only in sort mode, where sequence numbers are assigned at flush time in
	 * sorted order.
	 */
	private long seqCounter = 0;
	/**
	 * Window used by trim: packets older than the newest packet's timecode minus this are dropped.
	 * With maxPacketsPerSecond it also caps the list length, for example 200 * 8000 / 1000 = 1600
	 * packets.
	 */
	private int maxLatency = 8000; // 8 second
	private int maxPacketsPerSecond = 200; // 200 packets per second
	/**
	 * Passed as the source id to every AMFPacket this receiver creates.
	 */
	private int src = 0;
	/**
	 * Added to incoming audio and video timecodes before anything else uses them. Data packets get
	 * no offset.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	/**
	 * Timecode of the last accepted packet of each type, or -1 when none has been accepted yet.
	 * Each new packet's timecode delta is measured against it.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;
	/**
	 * Copies of the lastFlush values, taken whenever getPlayPackets is called, so they track what
	 * readers have fetched.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Last received timecodes captured at each flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	private ThreadPool threadPool = null;
	private boolean notifyEnabled = false;
	private boolean sortPackets = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Interval in milliseconds, applied both to stream timecode and to wall-clock time. maybeFlush
	 * publishes when either one has advanced this far since the last flush.
	 */
	private int flushInterval = 50;
	/**
	 * Despite its name, this is the highest timecode passed to a non-forced maybeFlush, which
	 * covers both audio and video packets. Data packets force the flush and do not update it.
	 */
	private long maxFlushAudioTC = -1;
	private long lastFlushTimecode = -1;
	private long flushTime = -1;
	private long lastFlushRTTimecode = -1;
	private boolean debugEnabled = false;
	private long flushBaseAudioTC = -1;
	private long flushBaseTime = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean timecodeDebugEnabled = false;
	/**
	 * Wall-clock time elapsed minus stream time elapsed since the first flush. A positive value
	 * means the stream is falling behind real time.
	 */
	private long timecodeOffset = 0L;
	/**
	 * Number of consecutive trims that removed nothing. Reaching 3 triggers the deeper trim pass.
	 */
	private int staleCount = 0;
	private boolean staleFlag = false;
	/**
	 * Highest timecode seen and the packetCounter value at the time it was set. A lower timecode
	 * replaces it once more than 10 packets have passed since the last update, so a stream whose
	 * timecodes go backwards recovers after about ten packets.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	/**
	 * Published packet list for players. Each flush builds a new list and swaps it in, and this
	 * class does not modify a list after publishing it.
	 */
	private AtomicReference<List<AMFPacket>> playPackets = new AtomicReference<List<AMFPacket>>(new ArrayList<AMFPacket>());
	private AtomicReference<List<AMFPacket>> sentPackets = new AtomicReference<List<AMFPacket>>(new ArrayList<AMFPacket>());
	/**
	 * Most recent video keyframe seen by flushPackets, read under lockStats.
	 */
	private AMFPacket lastKeyFrame = null;
	/**
	 * Latest merged metadata packet. onStreamStart hands it to new subscribers, and the next
	 * metadata packet merges on top of it.
	 */
	private AtomicReference<AMFPacket> metadataPacketRef = new AtomicReference<AMFPacket>(null);
	/**
	 * Set by two-byte special video packets. After a reset packet, video packets are dropped until
	 * a midstream packet sets videoReady.
	 */
	private boolean videoDelayed = false;
	private boolean videoReady = false;
	/**
	 * Codec configuration packets keyed by the timecode at which they became active. A null value
	 * marks a span with no configuration. The map is also the lock for audioCodecId; each access
	 * synchronizes on it.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached size of the map. trim prunes old entries once it exceeds 10.
	 */
	private int audioConfigCount = 0;
	/**
	 * For codecs without configuration packets, codec info is announced only for the first packet.
	 * These flags record whether that has happened yet.
	 */
	private boolean audioCodecFirst = true;
	private boolean videoCodecFirst = true;
	private AtomicReference<AMFPacket> audioCodecConfigRef = new AtomicReference<AMFPacket>(null);
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> videoCodecConfigRef = new AtomicReference<AMFPacket>(null);
	/**
	 * Each runner stays null when no matching item is configured for the stream, so every use is
	 * null-checked.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * One-time setup flags cleared by initPacketizers. close can set transcodersPending back to
	 * true so that transcoders are built again on the next event.
	 */
	private boolean packetizersPending = true;
	private boolean dvrPending = true;
	private boolean transcodersPending = true;
	private boolean logPending = true;
	/**
	 * Events queued while delayPending is set and the stream name is still empty. They are
	 * replayed in arrival order by flushDelayedHolders.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<LiveReceiver.PacketizerDelayHolder>();
	/**
	 * True until the first gated event that finds the stream named, or finds more than 100 queued
	 * holders.
	 */
	private boolean delayPending = true;
	/**
	 * Last seen codec ids, or -1 when unknown. They are guarded by the matching config map, not by
	 * a field of their own.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean logKeyFrameTimecodes = false;
	private ThreadedNotify threadedNotify = null;
	private boolean repairFrameType = false;
	private boolean repairNALLenStartcodeMix = false;
	private int nalLenStartcodeMixParam = 3;
	/**
	 * Switches for synthesizing AUD, SPS and PPS units. Both are turned off for good on WebRTC
	 * streams, or when the first inspected NAL unit has type 1 while all-frames mode is on.
	 */
	private boolean insertAUDSPSPPS = false;
	private boolean insertSPSPPSAllFrames = false;
	private boolean reservedFlag = true;
	/**
	 * NAL type of the first unit ever inspected in AUD/SPS/PPS mode, latched once and never reset.
	 */
	private int firstNALType = -1;
	/**
	 * Obtained on the first frame of any type. While it is non-null and invalid, every add method
	 * drops its input.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Guarded by lockVideo so that exactly one of the three add methods runs the first-frame
	 * license step.
	 */
	private boolean firstFrame = true;
	private Object lockVideo = new Object();
	private Object lockStats = new Object();
	/**
	 * A null value disables timecode debug logging.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	private String timecodeDebugStream = null;
	private boolean sendWrappedMetadata = false;
	private boolean reserializeMetadata = false;
	private boolean logDataPackets = false;

	/**
	 * Extra data gathered by the add*ExtraData methods. It is attached to the next packet of that
	 * type when the packet is created, and then discarded.
	 */
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;

	private boolean debugH264NALUnits = false;
	private boolean shutdownTranscoderOnClose = false;
	/**
	 * One-shot guard: getAndSet(false) lets only one close or shutdown reach transcoder shutdown
	 * per initialization. initPacketizers sets it back to true after building transcoders.
	 */
	private AtomicBoolean shutdownFlag = new AtomicBoolean(true);

	/**
	 * Size of the NAL length field taken from the codec configuration, or -1 while unknown. It is
	 * cleared only by resetTimecodes and close, not when a new configuration arrives.
	 */
	private AtomicInteger nalLengthCache = new AtomicInteger(-1);

	private LiveReceiverBitrateMonitor bitrateMonitor = new LiveReceiverBitrateMonitor();
	private Object lockMeta = new Object();
	/**
	 * Rates from metadata multiplied by 1024, so a metadata rate of 128 is stored as 131072. A
	 * value of -1 means metadata gave no rate.
	 */
	private int audioBitrateMeta = -1;
	private int videoBitrateMeta = -1;
	private double videoFramerateMeta = 0;
	/**
	 * Frame counters incremented in flushPackets under lockStats, so they count flushed packets
	 * rather than received ones.
	 */
	private long videoFrameCount = 0; // video frame counter
	private long videoKeyFrameCount = 0; // video keyframe counter
	private long audioFrameCount = 0; // audio frame counter
	private long dataFrameCount = 0; // data frame counter

	/**
	 * Runs on the vhost thread pool. Each pass removes one queued entry and then nudges every
	 * consumer of this stream: play clients with the same name, and RTP sessions playing it. At
	 * most one instance is in flight at a time, because notifyThreaded submits it only when
	 * processingCompleted is true.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		/**
		 * Entries are placeholders; only their count matters. Access is synchronized on the list
		 * itself.
		 */
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		public void run()
		{
			while (true)
			{
				// The empty check and setting processingCompleted happen under the same lock
				// notifyThreaded uses to enqueue. A notification added as the loop exits is
				// therefore either drained here or causes a fresh submit.
				synchronized (notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					else
						notifyQueue.remove(0);
				}

				// Calls doIdle on every client playing a stream of this name. The cast requires
				// those clients to be Client instances.
				List<IMediaStream> playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					for (IMediaStream ps : playStreams)
					{
						((Client) ps.getClient()).doIdle();
					}
				}

				// Only sessions whose RTSP stream is in play mode and has the same name are idled.
				List<RTPSession> rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String liveStreamName = stream.getName();
					for (RTPSession rtpSession : rtpSessions)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();

						if (rtpStream != null && rtpStream.isModePlay())
						{
							String rtspStreamName = rtpStream.getStreamName();
							if (rtspStreamName != null && rtspStreamName.equals(liveStreamName))
							{
								rtpSession.doIdle();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds transcoders from the stream's transcoder list. A name is used only if the application
	 * control approves it, the vhost defines it, transcoding is available and the created instance
	 * has a license holder. Each instance goes through license admission, is registered with the
	 * server, and is stored in the stream and in a local map. A runner is created only when at
	 * least one was added, and vhost is non-null whenever that count is positive.
	 */
	private final void initTranscoders()
	{
		int transcodedStreamCount = 0;
		IVHost vhost = null;

		Map<String, ILiveStreamTranscoder> ltcos = new HashMap<String, ILiveStreamTranscoder>();
		String transcodeParamMap = stream.getLiveStreamTranscoderList();
		if (transcodeParamMap != null && transcodeParamMap.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				String liveStreamName = stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

				String transcodeParamMapStrip = transcodeParamMap.replace("", "");
				transcodeParamMapStrip = transcodeParamMapStrip.replace("", "");
				// Splits on a separator. Pieces are trimmed, and empty ones are skipped just
				// below.
				String[] transcodeParams = transcodeParamMapStrip.split(AbstractMessage$2.toString("", 26 + (54 + (26 + 54))));
				for (int i = 0; i < transcodeParams.length; i++)
				{
					String transcodeParam = transcodeParams[i].trim();
					if (transcodeParam.length() <= 0)
						continue;

					if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcodeParam, stream))
					{
						LiveStreamTranscoderItem transcoderDef = liveStreamTranscoderList.getLiveStreamTranscoderDef(transcodeParam);
						if (transcoderDef == null)
						{
							continue;
						}

						if (!LiveStreamTranscoder.isTranscoderAvailable())
							continue;

						ILiveStreamTranscoder ltco = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef, 1);
						if (ltco != null)
						{
							// A transcoder without a license holder is skipped: it is neither
							// admitted nor stored.
							LicenseHolder licenseHolder = ltco.getLicenseHolder();
							if (licenseHolder == null)
								continue;

							boolean addOkay = false;
							// Admission is attempted only when the template loaded. Otherwise
							// addOkay stays false and the shutdown branch below runs.
							if (ltco.isTemplateLoaded())
							{
								try
								{
									int liveStreamsCounterId = 1;

									// Two per-transcoder key arrays are derived from the shared
									// license bytes and two values held in MediaStreamBase.sinfo.
									// The application's counter then validates and accepts or
									// rejects this holder.
									BigInteger _ind = (BigInteger) MediaStreamBase.sinfo.get(AbstractMessageLite$1.startsWith("", 115 - 43, 114));
									byte[] licenseData = ModuleConnect.lc;
									BigInteger ind = (BigInteger) MediaStreamBase.sinfo.get(ByteString$2.subSequence("", 39 - 33));
									byte[] ind_en = _ind.toByteArray();
									byte[] ind2 = ind.toByteArray();
									byte[] clientKey = new byte[ModuleConnect.lc.length];
									byte[] licenseKey = new byte[ModuleConnect.lc.length];
									System.arraycopy(licenseData, 0, clientKey, 0, ModuleConnect.lc.length);
									System.arraycopy(licenseData, 0, licenseKey, 0, ModuleConnect.lc.length);
									for (int j = 0; j < licenseKey.length; j++)
										licenseKey[j] = (byte) (licenseKey[j] ^ ind_en[(j + 11) % ind_en.length]);

									LicenseCounter liveStreamsCounter = Server.getInstance().getLicenseCounter(liveStreamsCounterId);
									LicenseCounter liveStreamsCounterVH = ((ApplicationInstance) appInstance).getLicenseCounter(liveStreamsCounterId);
									// The server-wide counter is the lock, so admissions from all
									// applications are serialized even though the application
									// counter does the check.
									synchronized (liveStreamsCounter)
									{
										if (liveStreamsCounterVH.validateNewConnection(licenseHolder, clientKey))
										{
											liveStreamsCounterVH.acceptConnection(licenseHolder, licenseKey);
											addOkay = true;
										}
										else
											liveStreamsCounterVH.rejectConnection(licenseHolder, 0, licenseKey);
									}

									// verify the license keys were not tampered with
									if (clientKey != null)
									{
										// Recomputes the expected bytes and compares them with the
										// derived key. On any mismatch it logs and ends the
										// process with System.exit.
										byte[] licenseDataTmp = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, licenseDataTmp, 0, ModuleConnect.lc.length);
										for (int j = 0; j < ModuleConnect.lc.length; j++)
										{
											licenseDataTmp[j] ^= ind2[(j + 3) % ind2.length];
											licenseDataTmp[j] ^= ind_en[(j + 8) % ind_en.length];
											licenseDataTmp[j] ^= ind2[(j + 2) % ind2.length];
											licenseDataTmp[j] ^= ind_en[(j + 1) % ind_en.length];
											if (licenseDataTmp[j] != clientKey[j])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(ByteString$2.subSequence("", 182 / 41) + clientKey[j] + "" + licenseDataTmp[j]);
												System.exit(1);
											}
										}
									}

									if (licenseKey != null)
									{
										byte[] licenseDataTmp = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, licenseDataTmp, 0, ModuleConnect.lc.length);
										for (int j = 0; j < ModuleConnect.lc.length; j++)
										{
											byte old_1 = licenseDataTmp[j];
											byte old_2 = licenseDataTmp[j] ^= ind_en[(j + 11) % ind_en.length];
											byte old_3 = licenseDataTmp[j] ^= ind2[(j + 8) % ind2.length];
											if (licenseKey[j] != licenseDataTmp[j])
											{
												WMSLoggerFactory.getLogger(null).error(AbstractMessage$2.toString("", 28 + (20 + (20 + 28))) + j
														+ AbstractMessageLite$1.startsWith("", 511 / 79, 66) + licenseKey[j]
														+ AbstractMessage$2.toString("", -56 - -60) + licenseDataTmp[j]
														+ AbstractMessageLite$1.startsWith("", 49 + 65, 64) + old_1 + "" + old_2 + "" + old_3 + ""
														+ AbstractMessage$2.toString("", 1304 / 250) + ind_en.length + "" + ind2.length
														+ CodedInputStream$1.split(78 + (25 + (78 + 25)), "") + licenseKey.length + ""
														+ ModuleConnect.lc.length + "" + licenseDataTmp.length + "");
												System.exit(1);
											}
										}
									}

									// Any exception in this block is swallowed with addOkay still
									// false, so it is treated the same as a rejected admission.
									if (!addOkay)
										WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(AbstractMessage$2.toString("", 42 + (77 + (77 + 42))), appInstance.getContextStr() + "" + stream.getName()));
								}
								catch (Exception e)
								{
								}
							}

							// A transcoder that was not admitted is shut down and the application
							// is told it was destroyed.
							if (!addOkay)
							{
								try
								{
									ltco.shutdown(stream);
									stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(ltco, stream);
								}
								catch (Exception e)
								{
								}
							}

							// Registers the transcoder with the server using a key derived from
							// the same license bytes, with the same mismatch check and process
							// exit.
							try
							{
								BigInteger _ind = (BigInteger) MediaStreamBase.sinfo.get(AbstractParser$1.equals(7 * 55, ""));
								byte[] licenseData = ModuleConnect.lc;
								BigInteger ind = (BigInteger) MediaStreamBase.sinfo.get(ByteString$2.subSequence("", 7 + 28));
								byte[] ind_en = _ind.toByteArray();
								byte[] ind2 = ind.toByteArray();
								byte[] clientKey = new byte[ModuleConnect.lc.length];
								System.arraycopy(licenseData, 0, clientKey, 0, ModuleConnect.lc.length);
								for (int j = 0; j < clientKey.length; j++)
									clientKey[j] = (byte) (clientKey[j] ^ ind_en[(j + 11) % ind_en.length]);
								Server.getInstance().registerLiveStreamTranscoder(ltco, clientKey);
								if (clientKey != null)
								{
									byte[] licenseDataTmp = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, licenseDataTmp, 0, ModuleConnect.lc.length);
									for (int j = 0; j < ModuleConnect.lc.length; j++)
									{
										licenseDataTmp[j] ^= ind_en[(j + 11) % ind_en.length];
										licenseDataTmp[j] ^= ind2[(j + 13) % ind2.length];
										if (licenseDataTmp[j] != clientKey[j])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(CodedInputStream$1.split(1011 / 218, "") + clientKey[j] + "" + licenseDataTmp[j]);
											System.exit(1);
										}
									}
								}
							}
							catch (Exception e)
							{
							}

							// Stored under its list name both on the stream and in the map handed
							// to the runner.
							stream.putLiveStreamTranscoder(transcodeParam, ltco);
							ltcos.put(transcodeParam, ltco);

							transcodedStreamCount++;
						}
					}
				}
			}
		}

		// vhost is assigned only on the path that can add transcoders, so it is set whenever the
		// count is positive.
		if (transcodedStreamCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(ltcos);
		}
	}

	/**
	 * Collects packetizer names that the application control approves and the vhost defines. It
	 * skips repeater definitions and those whose properties set a particular boolean. A runner is
	 * created only when at least one name remains.
	 */
	private final void initPacketizerRunner()
	{
		int packetizerCount = 0;
		IVHost vhost = null;
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		String packetizerList = stream.getLiveStreamPacketizerList();
		if (packetizerList != null && packetizerList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();

				packetizerList = packetizerList.replace("", "");
				packetizerList = packetizerList.replace("", "");
				// Splits on a separator; each piece is trimmed and empty names are skipped.
				String[] packetizerNames = packetizerList.split(AbstractMessageLite$1.startsWith("", 36 + (15 + (36 + 15)), 124));
				for (int i = 0; i < packetizerNames.length; i++)
				{
					String packetizerName = packetizerNames[i].trim();
					if (packetizerName.length() <= 0)
						continue;

					if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
					{
						LiveStreamPacketizerItem packetizerDef = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName);
						if (packetizerDef == null)
							continue;

						if (packetizerDef.isRepeater())
							continue;

						if (packetizerDef.getProperties().getPropertyBoolean(CodedInputStream$1.split(52 + (46 + 52) + 46, ""), false))
							continue;

						// Only the names are recorded; the value is null, and the runner receives
						// this name-to-null map.
						packetizers.put(packetizerName, null);
						packetizerCount++;
					}
				}

			}
		}

		if (packetizerCount > 0)
		{
			this.packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			this.packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}

	/**
	 * Collects DVR recorders the application control wants for this stream and that the vhost
	 * defines. Each is fetched with create set to true, stored on the stream, and handed to a new
	 * runner when at least one exists.
	 */
	private final void initDvrRunner()
	{
		int dvrCount = 0;
		IVHost vhost = null;
		Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

		DvrRecorderList dvrRecorderList;
		String dvrList = stream.getDvrRecorderList();
		if (dvrList != null && dvrList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				dvrRecorderList = vhost.getDvrRecorderList();

				dvrList = dvrList.replace("", "");
				dvrList = dvrList.replace("", "");
				String[] dvrNames = dvrList.split(AbstractMessage$2.toString("", 39 - 24));
				for (int i = 0; i < dvrNames.length; i++)
				{
					String dvrName = dvrNames[i].trim();
					if (dvrName.length() <= 0)
						continue;

					if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrName, stream))
					{
						if (dvrRecorderList.getDvrRecorderDef(dvrName) == null)
							continue;

						ILiveStreamDvrRecorder dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrName, true);
						if (dvrRecorder != null)
						{
							stream.putDvrRecorder(dvrName, dvrRecorder);
							dvrRecorders.put(dvrName, dvrRecorder);
							dvrCount++;
						}
					}
				}
			}
		}

		if (dvrCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorders);
		}
	}

	/**
	 * Queues one notification. The pool task is submitted only when no ThreadedNotify run is in
	 * progress, so a burst of flushes leads to one running task that drains the whole queue.
	 */
	private final void notifyThreaded()
	{
		boolean sendNotify = false;

		synchronized (threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				sendNotify = true;
			}
		}

		if (sendNotify)
			threadPool.execute(threadedNotify);

		// In debug mode, logs the current play list size and the milliseconds since the previous
		// notification. The first notification logs 0.
		if (debugEnabled)
		{
			long nowTime = System.currentTimeMillis();
			long diff = lastNotifyTime == -1 ? 0 : nowTime - lastNotifyTime;
			lastNotifyTime = nowTime;

			WMSLoggerFactory.getLogger(null).debug(CodedInputStream$1.split(66 + 33 + 33 + 66, "") + stream.getContextStr() + AbstractParser$1.equals(48 - -13, "") + playPackets.get().size() + AbstractMessage$2.toString("", 9 * 27) + diff);
		}
	}

	/**
	 * Binds the receiver to its stream, creates the notifier and reads tuning values from stream
	 * properties, using the current field values as defaults. It must run before any packet
	 * arrives.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.threadedNotify = new ThreadedNotify(stream);
		this.threadPool = stream.getStreams().getVHost().getThreadPool();

		// Captured once, so later changes to the logger level do not affect this receiver.
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties properties = stream.getProperties();
		if (properties != null)
		{
			notifyEnabled = properties.getPropertyBoolean(ByteString$2.subSequence("", 21 + (55 + (55 + 21))), notifyEnabled);
			flushInterval = properties.getPropertyInt(ByteString$2.subSequence("", 35 * 39), flushInterval);

			timecodeDebugEnabled = properties.getPropertyBoolean(CodedInputStream$1.split(105 + (52 + (105 + 52)), ""), timecodeDebugEnabled);

			sortPackets = properties.getPropertyBoolean(AbstractMessage$2.toString("", 7 * 15), sortPackets);
			sortBufferSize = properties.getPropertyInt(AbstractParser$1.equals(55 + 76, ""), sortBufferSize);

			audioOffset = properties.getPropertyInt(AbstractMessageLite$1.startsWith("", 114 - 16, 97), audioOffset);
			videoOffset = properties.getPropertyInt(AbstractMessage$2.toString("", 41 * 15), videoOffset);

			logKeyFrameTimecodes = properties.getPropertyBoolean(AbstractMessageLite$1.startsWith("", 14 + 29 + 29 + 14, 60), logKeyFrameTimecodes);

			repairFrameType = properties.getPropertyBoolean(ByteString$2.subSequence("", 37 + (37 + 47 + 47)), repairFrameType);
			repairNALLenStartcodeMix = properties.getPropertyBoolean(AbstractMessage$2.toString("", 341 / 89), repairNALLenStartcodeMix);
			nalLenStartcodeMixParam = properties.getPropertyInt(CodedInputStream$1.split(45 * 43, ""), nalLenStartcodeMixParam);
			insertAUDSPSPPS = properties.getPropertyBoolean(AbstractMessageLite$1.startsWith("", 7 * 55, 36), insertAUDSPSPPS);
			insertSPSPPSAllFrames = properties.getPropertyBoolean(AbstractParser$1.equals(17 * 35, ""), insertSPSPPSAllFrames);

			sendWrappedMetadata = properties.getPropertyBoolean(CodedInputStream$1.split(81 + 91, ""), sendWrappedMetadata);
			reserializeMetadata = properties.getPropertyBoolean(AbstractMessage$2.toString("", 49 + (37 + 49) + 37), reserializeMetadata);
			logDataPackets = properties.getPropertyBoolean(AbstractParser$1.equals(99 - 73, ""), logDataPackets);
			debugH264NALUnits = properties.getPropertyBoolean(AbstractMessage$2.toString("", 27 + (27 + 58) + 58), debugH264NALUnits);

			// Timecode debugging turns on through its own property, or when debug logging and the
			// timecode debug flag are both on. An optional property limits the logging to one
			// stream name.
			if (properties.getPropertyBoolean(ByteString$2.subSequence("", 41 + (30 + (41 + 30))), false) || (debugEnabled && timecodeDebugEnabled))
			{
				timecodeDebug = new PacketTimecodeDebug();
				timecodeDebugStream = properties.getPropertyStr(AbstractMessageLite$1.startsWith("", 66 + (17 + 66 + 17), 79), null);
			}

			// The sorter exists only when sorting is on at init. resetTimecodes creates one in
			// every case.
			if (sortPackets)
				packetSorter = new LiveReceiverPacketSorter();
		}
		bitrateMonitor.init(stream);
	}

	/**
	 * Runs before every forwarded event. After the first call each step is skipped by its pending
	 * flag, apart from a transcoder rebuild requested by close.
	 */
	public void initPacketizers()
	{
		// Logs the receiver settings once per receiver.
		if (logPending)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).info(AbstractMessageLite$1.startsWith("", 529 / 152, 118) + this.stream.getContextStr()
					+ AbstractMessageLite$1.startsWith("", 24 + (38 + 24 + 38), 42) + ByteString$2.subSequence("", -15 - 16)
					+ (sortPackets ? AbstractParser$1.equals(8 + (100 + (8 + 100)), "") + sortBufferSize + AbstractMessageLite$1.startsWith("", 1168 / 197, 47) : AbstractParser$1.equals(55 - 16, ""))
					+ CodedInputStream$1.split(29 * 7, "") + flushInterval
					+ AbstractParser$1.equals(163 / 39, "") + notifyEnabled
					+ ByteString$2.subSequence("", 31 * 59) + sendWrappedMetadata
					+ AbstractMessageLite$1.startsWith("", 59 - 14, 64) + reserializeMetadata
					+ CodedInputStream$1.split(79 + (51 + 79) + 51, "") + audioOffset
					+ AbstractMessage$2.toString("", 37 - -57) + videoOffset);
			logPending = false;
		}

		if (packetizersPending)
		{
			initPacketizerRunner();
			packetizersPending = false;
		}

		if (dvrPending)
		{
			initDvrRunner();
			dvrPending = false;
		}

		// shutdownTranscoderOnClose becomes true when the client's referrer equals a specific
		// value. A stream property can override it either way.
		if (transcodersPending)
		{
			IMediaStream stream = this.stream;
			if (stream != null)
			{
				IClient client = stream.getClient();
				if (client != null)
				{
					String referrer = client.getReferrer();
					if (referrer != null)
					{
						if (AbstractMessageLite$1.startsWith("", 92 - 87, 83).equals(referrer))
						{
							shutdownTranscoderOnClose = true;
						}
					}
				}
			}

			if (stream != null)
			{
				WMSProperties properties = stream.getProperties();
				if (properties != null)
				{
					shutdownTranscoderOnClose = properties.getPropertyBoolean(AbstractParser$1.equals(27 + (27 + 63 + 63), ""), shutdownTranscoderOnClose);
				}
				WMSLoggerFactory.getLogger(null).debug(CodedInputStream$1.split(125 + 13, "") + stream.getContextStr() + CodedInputStream$1.split(25 * 3, "") + shutdownTranscoderOnClose);
			}

			// After transcoders are built, the one-shot shutdown guard is armed again.
			initTranscoders();
			shutdownFlag.set(true);
			transcodersPending = false;
		}
	}

	private final void addDelayedHolder(PacketizerDelayHolder holder)
	{
		this.delayedHolders.add(holder);
	}

	/**
	 * Replays queued events in arrival order against whichever runners now exist. A failure is
	 * logged with its holder type and does not stop the remaining holders. The queue is emptied
	 * afterwards.
	 */
	private final void flushDelayedHolders()
	{

		if (delayedHolders.size() > 0)
		{

			for (PacketizerDelayHolder holder : delayedHolders)
			{
				try
				{
					switch (holder.type)
					{
						case 1:
							if (transcoderRunner != null)
							{
								transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.isWrapped);
							}
							break;
						case 2:
							if (packetizerRunner != null)
							{
								packetizerRunner.handlePacket(holder.packet);
							}
							if (transcoderRunner != null)
							{
								transcoderRunner.handlePacket(holder.packet);
							}
							if (dvrRunner != null)
							{
								dvrRunner.handlePacket(holder.packet);
							}
							break;
						case 3:
							if (packetizerRunner != null)
							{
								packetizerRunner.resetTimecodes();
							}
							if (transcoderRunner != null)
							{
								transcoderRunner.resetTimecodes();
							}
							if (dvrRunner != null)
							{
								dvrRunner.resetTimecodes();
							}
							break;
						case 4:
							if (transcoderRunner != null)
							{
								transcoderRunner.close();
							}
							break;
						case 5:
							if (transcoderRunner != null)
							{
								transcoderRunner.shutdown();
							}
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(ByteString$2.subSequence("", 114 + (39 + 114) + 39) + stream.getContextStr() + "" + holder.type + CodedInputStream$1.split(-27 + 96, ""), e);
				}
			}
			delayedHolders.clear();
		}
	}

	/**
	 * Forwards a merged metadata packet to the transcoder runner, using the same gate as
	 * newPacket, resetTimecodePacketizer, shutdown and close. While delayPending is set and the
	 * name is empty, with at most 100 holders queued, the event is queued instead. Otherwise
	 * runners are set up, the queue is replayed, the gate opens and this event is forwarded. For
	 * example, two packets that arrive before naming become two holders, and the first event after
	 * naming replays both and then goes through itself.
	 */
	protected void newOnMetadata(AMFPacket packet, long timecode, boolean isWrapped)
	{
		boolean send = true;

		if (delayPending)
		{
			// More than 100 queued holders (that is, 101) forces the gate open even without a
			// name, with a warning.
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(CodedInputStream$1.split(9 + (39 + (9 + 39)), "") + stream.getContextStr() + AbstractParser$1.equals(2 - 50, ""));
				}

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayPending = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(1, packet, timecode, isWrapped));
				send = false;
			}
		}

		if (send)
		{
			initPacketizers();

			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, isWrapped);
		}
	}

	/**
	 * Hands a completed packet to the runners. Stream live-packet listeners and the bitrate
	 * monitor see every packet at once, even while delivery to runners is delayed.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean send = true;

		stream.notifyLivePacket(packet);

		bitrateMonitor.handlePacket(stream, packet);

		if (delayPending)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(CodedInputStream$1.split(39 - -55, "") + stream.getContextStr() + AbstractParser$1.equals(3 * 11, ""));
				}

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayPending = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(2, packet));
				send = false;
			}
		}

		if (send)
		{
			initPacketizers();

			if (packetizerRunner != null)
			{
				packetizerRunner.handlePacket(packet);
			}

			if (transcoderRunner != null)
			{
				transcoderRunner.handlePacket(packet);
			}

			if (dvrRunner != null)
			{
				dvrRunner.handlePacket(packet);
			}
		}
	}

	/**
	 * Propagates a timecode reset to every runner, or queues it as type 3 while delayed.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean send = true;

		if (delayPending)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(CodedInputStream$1.split(28 - -38, "") + stream.getContextStr() + CodedInputStream$1.split(39 * 45, ""));
				}

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayPending = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(3));
				send = false;
			}
		}

		if (send)
		{
			initPacketizers();

			if (packetizerRunner != null)
			{
				packetizerRunner.resetTimecodes();
			}

			if (transcoderRunner != null)
			{
				transcoderRunner.resetTimecodes();
			}

			if (dvrRunner != null)
			{
				dvrRunner.resetTimecodes();
			}
		}
	}

	/**
	 * Restarts timing after a timecode discontinuity. Pending packets are flushed first, then
	 * timing, codec configuration and play-list state is cleared. packetCounter, seqCounter, codec
	 * ids and frame counters survive, unlike in close. The reset is passed on to the runners last.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(AbstractParser$1.equals(1134 / 166, "") + stream.getContextStr() + AbstractMessageLite$1.startsWith("", 27 - 17, 81));

		// A forced flush publishes whatever is pending before the pending list is cleared.
		maybeFlush(0, true);
		packets.clear();

		// Replaced in every case, so sorting state from before the reset cannot mix with new
		// timecodes.
		packetSorter = new LiveReceiverPacketSorter();

		maxFlushAudioTC = -1;
		lastFlushTimecode = -1;
		flushTime = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;

		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;

		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;

		timecodeOffset = 0L;

		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);

		staleCount = 0;
		staleFlag = false;

		videoDelayed = false;
		videoReady = false;

		videoCodecId = -1;
		audioCodecId = -1;

		nalLengthCache.set(-1);

		flushBaseAudioTC = -1;
		flushBaseTime = -1;

		playPackets.set(new ArrayList<AMFPacket>());

		lastKeyFrame = null;
		metadataPacketRef.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		videoCodecConfigRef.set(null);
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		audioCodecConfigRef.set(null);
		audioCodecFirst = true;
		videoCodecFirst = true;
		// Debug baselines are restarted only when debugging is on.
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();

		resetTimecodePacketizer();
	}

	/**
	 * Returns the missing-byte count of the video packet under assembly, or defaultValue when none
	 * is in progress. The two methods below do the same for data and audio.
	 */
	public int getVideoMissing(int defaultValue)
	{
		AMFPacket packet = videoPacket;
		if (packet != null)
		{
			return packet.getMissing();
		}
		return defaultValue;
	}

	public int getDataMissing(int defaultValue)
	{
		AMFPacket packet = dataPacket;
		if (packet != null)
		{
			return packet.getMissing();
		}
		return defaultValue;
	}

	public int getAudioMissing(int defaultValue)
	{
		AMFPacket packet = audioPacket;
		if (packet != null)
		{
			return packet.getMissing();
		}
		return defaultValue;
	}

	/**
	 * Creates the packet on the first chunk with the announced total size. Pending extra data is
	 * attached once and then cleared.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
		{
			audioPacket = new AMFPacket(8, src, size);
			if (audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData = null;
			}
		}
	}

	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(9, src, size);
			if (videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData = null;
			}
		}
	}

	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
		{
			// The data packet type comes from the stream, not a fixed value.
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
			if (dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData = null;
			}
		}
	}

	/**
	 * Drops a partially assembled packet, with a warning, when a new packet starts before the
	 * previous one completed.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(ByteString$2.subSequence("", 108 + (16 + (16 + 108))) + stream.getContextStr() + AbstractMessage$2.toString("", 25 + 24));

			videoPacket = null;
		}
	}

	/**
	 * Accepts one chunk of a video packet. When addData reports the packet complete by returning
	 * 0, the FLV video header is parsed: the low nibble of byte 0 is the codec id and byte 1 is
	 * the packet type. Configuration packets are recorded, optional H.264 repairs run, timecodes
	 * are stamped, and the packet is queued, forwarded and possibly flushed. videoPacket is
	 * cleared afterwards whether or not an exception occurred.
	 */
	public void addVideoData(byte[] data, int offset, int len, int size, long timecode)
	{
		boolean spVar = false;
		// Whichever add method sees the first frame claims the one-time license step; the lock
		// stops two threads from both claiming it.
		synchronized (lockVideo)
		{
			if (firstFrame)
			{
				spVar = true;
				firstFrame = false;
			}
		}

		if (spVar)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			byte[] spVar2 = null;

			int liveStreamsCounterId = 0;
			// For transcoder output streams, a shift-and-add hash over the stream extension, name
			// and a stored value is masked to non-negative. When it matches the stream's getTss
			// value, license counter 8 is used instead of 0.
			if (stream.isTranscodeResult())
			{
				BigInteger ind = (BigInteger) MediaStreamBase.sinfo.get("");
				spVar2 = ind.toByteArray();

				String tmpThreadStr = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(spVar2) + AbstractParser$1.equals(59 * 37, "");
				byte[] spVar2Key = tmpThreadStr.getBytes();
				int tmpHash = Integer.MAX_VALUE;
				for (int i = 0; i < spVar2Key.length; i++)
				{
					tmpHash = (tmpHash + ((tmpHash << 1) + (tmpHash << 4) + (tmpHash << 7) + (tmpHash << 8) + (tmpHash << 24))) ^ spVar2Key[i];
				}
				tmpHash = tmpHash & 0x7fffffff;
				if (tmpHash == ((MediaStream) stream).getTss())
					liveStreamsCounterId = 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, liveStreamsCounterId);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(AbstractMessageLite$1.startsWith("", 49 * 37, 37), appInstance.getContextStr() + "" + stream.getName()));
			}
		}

		// Without a valid license, chunks are dropped before any buffer exists, so no video packet
		// is ever assembled.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureVideoPacket(size);

		// addData returns 0 only when the announced size has been fully received; partial chunks
		// return here and wait for more.
		if (videoPacket.addData(data, offset, len) == 0)
		{
			try
			{

				timecode = timecode + videoOffset;

				boolean videoPacketValid = true;
				int codecId = -1;
				boolean isSpecial = false;
				int firstByte = 0;
				int pktType = 0;
				if (size >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					codecId = firstByte & 0x0f;
				}

				if (size >= 2)
				{
					pktType = videoPacket.getSecondByte();
				}

				// A two-byte packet whose first byte has bits 0x50 set and whose type is 0 or 1 is
				// a control packet. Type 0 starts a delay, and type 1 ends it.
				if (size == 2 && ((firstByte & 0x50) == 0x50) && (pktType == 0 || pktType == 1))
				{
					isSpecial = true;

					boolean isReset = pktType == 0;
					boolean isMidstream = pktType == 1;
					if (isReset)
					{

						videoDelayed = true;
						videoReady = false;
					}
					else if (isMidstream)
						videoReady = true;
				}

				// The order matters: a midstream packet is itself dropped, because videoDelayed is
				// checked before videoReady clears it. Packets after it then pass. For example,
				// 0x57 0x00, then frames, then 0x57 0x01 drops everything up to and including the
				// second control packet.
				if (videoDelayed)
					videoPacketValid = false;
				if (videoReady)
					videoDelayed = false;

				if (codecId != -1)
				{
					synchronized (videoCodecConfigs)
					{
						videoCodecId = codecId;
					}
				}

				if (size >= 2 && codecId != -1)
				{
					if (codecId == 7 || codecId == 12)
					{
						// Size of the NAL length prefix from the active configuration; the default
						// is 4.
						int nalLen = getNALUnitSizeLength(timecode, codecId);

						// Only NAL-unit packets (type 1) larger than 13 bytes are inspected.
						// Parsing starts at offset 5, after the codec byte, the packet type and
						// the 3-byte composition offset.
						if (!isSpecial && pktType == 1 && size > 13)
						{

							int o = 5;

							byte[] b = videoPacket.getData();

							int nalUnits = BufferUtils.byteArrayToInt(b, o, nalLen);
							o += nalLen;

							// a single length-prefixed unit wrapping Annex B start codes: rewrite the start codes as lengths
							if (nalUnits == (size - o) && (b[o + 0] == 0 && b[o + 1] == 0 && b[o + 2] == 0 && b[o + 3] == 1))
							{

								// The new buffer keeps the 5-byte header and drops the outer
								// length field. Each start code is then overwritten with a 4-byte
								// length for the unit before the next start code. For example,
								// with nalLen 4 and size 30 the outer length is 21 and na has 26
								// bytes. If the next start code is at 15, the length 15 - 5 - 4 =
								// 6 is written at 5..8.
								byte[] na = new byte[size - nalLen];
								System.arraycopy(b, 0, na, 0, 5);
								System.arraycopy(b, 5 + nalLen, na, 5, size - (5 + nalLen));

								videoPacket.setDataBuffer(na);

								int s = 5;
								int x = 0;
								for (int i = 9; i < na.length - 4; i++)
								{

									if (na[i + 0] == 0x00 && na[i + 1] == 0x00 && na[i + 2] == 0x00 && na[i + 3] == 0x01)
									{
										int nalUnitType = na[i + 4] & 0x1f;
										x = i - s - 4;

										BufferUtils.intToByteArray(x, na, s, 4);
										s = i;
										// The scan stops after a slice unit of type 1 or 5, and
										// everything after it is treated as one unit.
										if (nalUnitType == 0x01 || nalUnitType == 0x05)
											break;
									}
								}
								// The final unit runs to the end of the buffer.
								x = na.length - s - 4;

								BufferUtils.intToByteArray(x, na, s, 4);
							}

							int pktLen = videoPacket.getSize();
							// The start-code mix repair runs only when the length field is 4
							// bytes. A failed repair is logged and leaves the buffer as it was.
							if (nalLen == 4 && repairNALLenStartcodeMix && pktLen > 5)
							{
								try
								{
									byte[] data2 = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalLenStartcodeMixParam);
									videoPacket.setDataBuffer(data2);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(AbstractMessage$2.toString("", -6 - -16), e);
								}
								pktLen = videoPacket.getSize();
							}

							// When the frame type in the FLV header disagrees with the one derived
							// from the NAL units, and both are in 1..3, the high nibble of byte 0
							// is rewritten and the codec id is kept. For example, 0x27 with a
							// derived type 1 becomes 0x17.
							if (repairFrameType && pktLen > 5)
							{
								int nalFrameType = -1;
								try
								{
									nalFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalLen);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(CodedInputStream$1.split(47 * 23, ""), e);
								}

								int flvFrameType = FLVUtils.getFrameType(firstByte);
								if (flvFrameType != nalFrameType)
								{
									if ((flvFrameType >= 1) && (flvFrameType <= 3) && (nalFrameType >= 1) && (nalFrameType <= 3))
									{
										byte[] data2 = videoPacket.getData();
										firstByte = data2[0] = (byte) ((data2[0] & 0x0f) | (nalFrameType << 4));
									}
								}
							}

							// WebRTC streams turn off both insertion features for good.
							if (insertAUDSPSPPS && stream.getIsWebRTC())
							{
								insertAUDSPSPPS = false;
								insertSPSPPSAllFrames = false;
							}

							// Walks the length-prefixed units and records where existing AUD (9),
							// SPS (7) and PPS (8) units start. Missing ones are synthesized and
							// the payload is rebuilt in order.
							if (insertAUDSPSPPS && pktLen > 5)
							{
								int flvFrameType = FLVUtils.getFrameType(firstByte);
								int audStart = -1;
								int spsStart = -1;
								int ppsStart = -1;

								// Refers to one unit, including its length prefix, inside either
								// the packet buffer or a synthesized array.
								class TmpNalPtr
								{
									byte[] data = null;
									int offset = 0;
									int length = 0;

									public TmpNalPtr(byte[] data, int offset, int length)
									{
										this.data = data;
										this.offset = offset;
										this.length = length;
									}
								}
								List<TmpNalPtr> tmpNalList = new ArrayList<TmpNalPtr>();

								b = videoPacket.getData();
								int x = 5;

								// The loop continues only while a full length field plus the type
								// byte fit inside the packet.
								while ((x + nalLen + 1) <= pktLen)
								{
									int nalUnitLen = BufferUtils.byteArrayToInt(b, x, nalLen);
									byte nalType = (byte) (b[x + nalLen + 0] & 0x1f);

									if (firstNALType == -1)
									{
										firstNALType = nalType;
									}

									// When the stream's first unit had type 1 and all-frames mode
									// is on, both features turn off permanently. The check at the
									// next line then ends this walk.
									if (insertSPSPPSAllFrames && firstNALType == 1)
									{
										insertSPSPPSAllFrames = false;
										insertAUDSPSPPS = false;
									}

									if (!insertAUDSPSPPS)
										break;

									if (nalType == 9)
										audStart = x;
									else if (nalType == 7)
										spsStart = x;
									else if (nalType == 8)
										ppsStart = x;

									tmpNalList.add(new TmpNalPtr(b, x, nalUnitLen + nalLen));
									x += (nalUnitLen + nalLen);
									if (x >= pktLen)
										break;
								}

								boolean makeCopy = false;
								if (insertAUDSPSPPS)
								{
									if (audStart < 0)
									{
										// The synthesized AUD is zero-filled, so writing 2 into
										// the last length byte gives a length of 2 whatever nalLen
										// is. Its last byte is chosen by frame type: 1 gives 0x10,
										// 3 gives 0x50, and anything else 0x30. It is placed
										// first.
										byte[] audTmpData = new byte[nalLen + 2];
										audTmpData[nalLen - 1] = 0x02;
										audTmpData[nalLen + 0] = 0x09;
										audTmpData[nalLen + 1] = 0x30;
										if (flvFrameType == 1)
											audTmpData[nalLen + 1] = 0x10;
										else if (flvFrameType == 3)
											audTmpData[nalLen + 1] = 0x50;
										tmpNalList.add(0, new TmpNalPtr(audTmpData, 0, audTmpData.length));
										makeCopy = true;
									}

									// Read with Java precedence: true for frame type 1, or when
									// all-frames mode is on, the stream is not WebRTC, and the
									// frame type is 2 or 3.
									if (flvFrameType == 1 || (insertSPSPPSAllFrames && !stream.getIsWebRTC()) && (flvFrameType == 3 || flvFrameType == 2))
									{
										if (spsStart < 0 || ppsStart < 0)
										{
											if (insertAUDSPSPPS)
											{
												// Missing SPS and PPS are taken from the
												// configuration active at this timecode. The first
												// PPS is used, and they are inserted at list
												// positions 1 and 2.
												AMFPacket codecConfig = getVideoCodecConfigPacket(timecode);
												if (codecConfig != null)
												{
													byte[] configBytes = codecConfig.getData();
													if (configBytes != null)
													{
														int configSize = codecConfig.getSize();
														if (configSize > 5)
														{
															H264CodecConfigParts h264Cfg = H264Utils.breakApartAVCC(configBytes, 5, configSize - 5);
															if (h264Cfg.sps != null && h264Cfg.ppss != null)
															{
																if (spsStart < 0)
																{
																	byte[] spsTmpData = h264Cfg.sps;
																	byte[] spsTmpData2 = new byte[spsTmpData.length + nalLen];
																	BufferUtils.intToByteArray(spsTmpData.length, spsTmpData2, 0, nalLen);
																	spsTmpData2[nalLen] = 0x07;
																	System.arraycopy(spsTmpData, 0, spsTmpData2, nalLen, spsTmpData.length);
																	tmpNalList.add(1, new TmpNalPtr(spsTmpData2, 0, spsTmpData2.length));
																	makeCopy = true;
																}
																if (ppsStart < 0)
																{
																	byte[] ppsTmpData = h264Cfg.ppss.get(0);
																	byte[] ppsTmpData2 = new byte[ppsTmpData.length + nalLen];
																	BufferUtils.intToByteArray(ppsTmpData.length, ppsTmpData2, 0, nalLen);
																	ppsTmpData2[nalLen] = 0x08;
																	System.arraycopy(ppsTmpData, 0, ppsTmpData2, nalLen, ppsTmpData.length);
																	tmpNalList.add(2, new TmpNalPtr(ppsTmpData2, 0, ppsTmpData2.length));
																	makeCopy = true;
																}
															}
														}
													}
												}
											}
										}
									}
								}

								// The new payload is the original 5-byte header followed by every
								// listed unit in list order. b still points at the old buffer,
								// which supplies the header.
								if (makeCopy)
								{
									int tmpDataSize = 5;
									for (TmpNalPtr tmpNal : tmpNalList)
									{
										tmpDataSize += tmpNal.length;
									}
									byte[] tmpBufNew = new byte[tmpDataSize];
									videoPacket.setDataBuffer(tmpBufNew);

									int tmpDstPos = 0;

									System.arraycopy(b, 0, tmpBufNew, tmpDstPos, 5);
									tmpDstPos += 5;

									for (TmpNalPtr tmpNal : tmpNalList)
									{
										System.arraycopy(tmpNal.data, tmpNal.offset, tmpBufNew, tmpDstPos, tmpNal.length);
										tmpDstPos += tmpNal.length;
									}
								}
							}

							// With SEI listeners present, timecodes are set early so listeners see
							// them. Listeners get the parsed SEI messages, and any messages they
							// modify are written back into the packet.
							if (!stream.isVideoH264SEIListenerEmpty())
							{
								videoPacket.setTimecodes(lastVideoTC == -1 ? 0 : timecode - lastVideoTC, timecode);

								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalLen);
								if (seiMessages != null)
								{
									stream.notifyVideoH264Packet(videoPacket, seiMessages);
									if (seiMessages.isModified())
									{
										seiMessages.injectSEIMessages(videoPacket, nalLen);
									}
								}
							}
						}

						// A type 0 packet is the codec configuration. It is recorded at its
						// timecode and announced to codec-info listeners.
						if (!isSpecial && pktType == 0)
						{
							addVideoCodecConfigPacket(timecode, videoPacket);
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else if (codecId == 11)
					{
						if (!isSpecial && pktType == 0)
						{
							addVideoCodecConfigPacket(timecode, videoPacket);
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else if (codecId == 8)
					{
						if (!isSpecial && pktType == 0)
						{
							addVideoCodecConfigPacket(timecode, videoPacket);
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else if (codecId == 10)
					{
						if (!isSpecial && pktType == 0)
						{
							addVideoCodecConfigPacket(timecode, videoPacket);
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else
					{
						// For codecs without configuration packets, a null entry is recorded while
						// a configuration is active. Lookups at later timecodes then return null
						// instead of an outdated configuration.
						if (videoCodecConfigRef.get() != null)
							addVideoCodecConfigPacket(timecode, null);
						if (videoCodecFirst)
						{
							notifyCodecInfoVideo(codecId, videoPacket);
							videoCodecFirst = false;
						}
					}
				}

				// Delta from the last accepted video packet; the first packet gets 0.
				long tcDiff = lastVideoTC == -1 ? 0 : timecode - lastVideoTC;

				if (videoPacketValid)
				{
					packetCounter++;

					lastVideoTC = timecode;
					// Updated when the timecode is higher, or when more than 10 packets have
					// passed since the last update.
					if (packetCounter - maxTimecodeSeq.get() > 10 || timecode > maxTimecode.get())
					{
						maxTimecode.set(timecode);
						maxTimecodeSeq.set(packetCounter);
					}

					videoPacket.setTimecodes(tcDiff, timecode);

					if (timecodeDebug != null)
					{
						if (timecodeDebugStream == null || timecodeDebugStream.equals(stream.getName()))
						{
							long now = System.currentTimeMillis();
							if (timecodeDebug.videoCount < 30)
							{
								timecodeDebug.videoStartTime = now;
								timecodeDebug.videoStartTimecode = timecode;
								timecodeDebug.videoCount++;
							}

							String firstByteStr = StringUtils.intToHexStr((videoPacket.getFirstByte() & 0xff), 2);
							String typeStr = StringUtils.intToStr(size, 5);
							// Wall-clock lead of this packet over the baseline. For example, with
							// a baseline of time 1000 and timecode 0, a packet with timecode 500
							// arriving at 1400 gives 100, meaning 100 ms early.
							long deltaAT = timecodeDebug.videoStartTime + (timecode - timecodeDebug.videoStartTimecode) - now;
							String deltaATStr = "" + deltaAT + "";
							if (deltaAT > 0)
							{
								deltaATStr = " " + deltaAT;
							}

							int toff = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());

							String dstr = AbstractParser$1.equals(46 + (41 + (41 + 46)), "") + stream.getContextStr() + AbstractMessage$2.toString("", -63 - -31) + firstByteStr
									+ AbstractMessageLite$1.startsWith("", 47 * 13, 23) + typeStr
									+ AbstractMessageLite$1.startsWith("", 40 + (76 + 40) + 76, 106) + timecode + "" + toff
									+ AbstractMessageLite$1.startsWith("", -45 - -17, 41) + tcDiff
									+ CodedInputStream$1.split(-51 - -42, "") + now + "" + deltaATStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(dstr);
							else
								WMSLoggerFactory.getLogger(null).info(dstr);
						}
					}

					// In sort mode the sorter receives the packet with its arrival time. Otherwise
					// the sequence number is assigned now and the packet is appended for the next
					// flush.
					if (sortPackets)
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					else
					{
						videoPacket.setSeq(packetCounter);
						packets.add(videoPacket);
					}

					if (debugH264NALUnits && codecId == 7)
					{
						WMSLoggerFactory.getLogger(null).info(AbstractParser$1.equals(24 + (77 + 24 + 77), "") + FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte())) + AbstractMessageLite$1.startsWith("", 57 + (52 + (52 + 57)), 58) + timecode + "" + tcDiff);

						byte[] bArr = videoPacket.getData();
						H264Utils.debugNALUntits(bArr, 5, bArr.length - 5);
					}

					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						if (logKeyFrameTimecodes)
						{

							long newTimecode = videoPacket.getAbsTimecode();
							long oldTimecode = newTimecode;
							// For H.264 and H.265 keyframes, the 3-byte composition offset at
							// bytes 2..4 is added, so the log shows both the decode and the
							// presentation timecode.
							if ((codecId == 7 || codecId == 12) && size >= 5)
							{
								// add the composition time offset
								newTimecode += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							}

							WMSLoggerFactory.getLogger(null).info(AbstractMessageLite$1.startsWith("", 13 - -46, 13) + stream.getContextStr() + AbstractMessage$2.toString("", 76 - 57) + oldTimecode + AbstractMessage$2.toString("", 1010 / 219) + newTimecode);
						}
					}

					// Runners get the packet before the flush check, so they see it no later than
					// players do.
					newPacket(videoPacket);
					maybeFlush(timecode, false);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(AbstractMessage$2.toString("", 29 * 7) + stream.getContextStr() + AbstractMessageLite$1.startsWith("", 82 - 57, 8) + e.toString());
			}

			// Cleared even after a failure, so the next chunk starts a new packet.
			videoPacket = null;
		}
	}

	/**
	 * Builds audio codec info from a packet and passes it to the stream's codec-info listeners.
	 * Each codec is parsed with its own helper. A parse failure or a missing result leaves
	 * codecInfo null, and then nothing is announced. Unknown codecs get info with only the codec
	 * id.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket av)
	{
		MediaCodecInfoAudio codecInfo = null;

		switch (codecId)
		{
			case 2:
				try
				{
					byte[] data = av.getData();
					// The MP3 frame header is read from the 4 bytes after the 1-byte tag header. A
					// zero sync result ends the case with nothing announced.
					if (data.length > 1 + 4)
					{
						byte[] frame = new byte[4];
						MP3HeaderData mp3hdr = new MP3HeaderData();

						System.arraycopy(data, 1, frame, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte) 0, frame, mp3hdr);
						if (header == 0)
							break;
						MP3BufferedDecoder.decodeHeader(header, 0, mp3hdr);

						int ch = 2;
						// Mode 3 yields one channel; every other mode yields two.
						switch (mp3hdr.h_mode)
						{
							case 0:
								ch = 2;
								break;
							case 1:
								ch = 2;
								break;
							case 2:
								ch = 2;
								break;
							case 3:
								ch = 1;
								break;
						}

						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(codecId);
						codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3hdr.h_layer));
						codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3hdr));
						codecInfo.setAudioChannels(ch);
						codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3hdr));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(AbstractParser$1.equals(6 - 5, "") + stream.getContextStr() + AbstractParser$1.equals(13 * 37, ""), e);
				}
				break;
			case 9:
			case 12:
				try
				{
					byte[] b = av.getData();
					// Configuration payloads start after the 2-byte audio header: the format byte
					// and the packet type.
					int offset = 2;
					codecInfo = WebMUtils.webmTrackToAudioCodecConfig(codecId, b, offset, b.length - offset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(AbstractMessage$2.toString("", 3 * 29) + stream.getContextStr() + CodedInputStream$1.split(-22 - -51, ""), e);
				}
				break;
			case 10:
				try
				{
					byte[] b = av.getData();
					int offset = 2;
					AACFrame aacsc = AACUtils.decodeAACCodecConfig(b, offset);
					if (aacsc != null)
					{
						byte[] codecConfig = new byte[b.length - offset];
						System.arraycopy(b, offset, codecConfig, 0, codecConfig.length);

						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(10);
						codecInfo.setAudioObjectType(aacsc.getProfileObjectType());
						codecInfo.setAudioExtendedObjectType(aacsc.getExtendedObjectType());
						codecInfo.setAudioSamplesPerFrame(aacsc.getSampleCount());
						codecInfo.setAudioChannels(aacsc.getChannels());
						codecInfo.setAudioSampleFrequency(aacsc.getSampleRate());
						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(AbstractParser$1.equals(49 * 53, "") + stream.getContextStr() + AbstractMessageLite$1.startsWith("", 120 - 73, 96), e);
				}
				break;
			case 13:
				try
				{
					byte[] b = av.getData();
					int offset = 2;
					ALSFrame asf = ALSUtils.decodeALSCodecConfig(b, offset);

					if (asf != null)
					{
						byte[] codecConfig = new byte[b.length - offset];
						System.arraycopy(b, offset, codecConfig, 0, codecConfig.length);

						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(13);
						codecInfo.setAudioSamplesPerFrame(asf.getFrameLength());
						codecInfo.setAudioObjectType(asf.getFileType());
						codecInfo.setAudioChannels(asf.getChannels());
						codecInfo.setAudioSampleFrequency((int) asf.getSampleRate());
						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(AbstractMessage$2.toString("", 653 / 189) + stream.getContextStr() + ByteString$2.subSequence("", 775 / 184), e);
				}
				break;
			default:
				codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(codecId);
				break;
		}

		// A listener exception is logged, so a faulty listener does not interrupt packet handling.
		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(AbstractMessageLite$1.startsWith("", 110 + (21 + (110 + 21)), 42) + stream.getContextStr() + AbstractMessageLite$1.startsWith("", 35 + 76, 46), e);
			}
		}
	}

	/**
	 * Builds video codec info from a configuration packet. The payload starts at offset 5, and the
	 * raw bytes from there on are kept as the codec configuration. Failures leave codecInfo null,
	 * so nothing is announced. Unknown codecs get info with only the codec id.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket av)
	{
		MediaCodecInfoVideo codecInfo = null;
		switch (codecId)
		{
			case 7:
				try
				{
					byte[] b = av.getData();
					H264CodecConfigInfo h264cfg = H264Utils.decodeAVCC(b, 5);
					if (h264cfg != null)
					{
						codecInfo = new MediaCodecInfoVideo();

						byte[] codecConfig = new byte[b.length - 5];
						System.arraycopy(b, 5, codecConfig, 0, codecConfig.length);

						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(h264cfg.levelIDC);
						codecInfo.setVideoConstraint(h264cfg.constraint);
						codecInfo.setVideoProfile(h264cfg.profileIDC);
						codecInfo.setVideoWidth(h264cfg.width);
						codecInfo.setVideoHeight(h264cfg.height);
						codecInfo.setDisplayWidth(h264cfg.displayWidth);
						codecInfo.setDisplayHeight(h264cfg.displayHeight);
						codecInfo.setFrameRate(h264cfg.frameRate);

						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(AbstractParser$1.equals(31 + (31 + (31 + 31)), "") + stream.getContextStr() + AbstractMessage$2.toString("", 29 * 57), e);
				}

				break;
			case 8:

				try
				{
					byte[] b = av.getData();
					int offset = 5;
					codecInfo = WebMUtils.webmTrackToVideoCodecConfig(codecId, b, offset, b.length - offset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(AbstractMessage$2.toString("", 59 - 55) + stream.getContextStr() + AbstractMessage$2.toString("", 788 / 188), e);
				}
				break;
			case 11:
				try
				{
					byte[] b = av.getData();
					int offset = 5;
					MPEG2CodecConfigInfo m2cci = MPEG2Utils.decodeConfigBytes(b, offset, b.length - offset);
					if (m2cci != null)
					{
						codecInfo = new MediaCodecInfoVideo();

						byte[] codecConfig = new byte[b.length - 5];
						System.arraycopy(b, 5, codecConfig, 0, codecConfig.length);

						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(m2cci.level);
						codecInfo.setVideoProfile(m2cci.profile);
						codecInfo.setVideoWidth(m2cci.frameWidth);
						codecInfo.setVideoHeight(m2cci.frameHeight);
						codecInfo.setDisplayWidth(m2cci.displayWidth);
						codecInfo.setDisplayHeight(m2cci.displayHeight);
						codecInfo.setFrameRate(m2cci.frameRate);

						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(AbstractMessage$2.toString("", 72 + (62 + (72 + 62))) + stream.getContextStr() + CodedInputStream$1.split(41 * 51, ""), e);
				}
				break;
			case 10:
				try
				{
					byte[] b = av.getData();
					int offset = 5;
					MPEG4CodecConfigInfo m4cci = MPEG4Utils.decodeConfigBytes(b, offset, b.length - offset);
					if (m4cci != null)
					{
						codecInfo = new MediaCodecInfoVideo();
						byte[] codecConfig = new byte[b.length - 5];
						System.arraycopy(b, 5, codecConfig, 0, codecConfig.length);

						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(m4cci.level);
						codecInfo.setVideoProfile(m4cci.profile);
						codecInfo.setVideoWidth(m4cci.frameWidth);
						codecInfo.setVideoHeight(m4cci.frameHeight);
						codecInfo.setDisplayWidth(m4cci.displayWidth);
						codecInfo.setDisplayHeight(m4cci.displayHeight);
						codecInfo.setFrameRate(m4cci.frameRate);

						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(CodedInputStream$1.split(17 + (59 + (17 + 59)), "") + stream.getContextStr() + AbstractMessageLite$1.startsWith("", 39 + (39 + 4 + 4), 23), e);
				}
				break;
			case 12:
				try
				{
					byte[] b = av.getData();
					H265CodecConfigInfo h265cfg = H265Utils.decodeHVCC(b, 5);
					if (h265cfg != null)
					{
						codecInfo = new MediaCodecInfoVideo();

						byte[] codecConfig = new byte[b.length - 5];
						System.arraycopy(b, 5, codecConfig, 0, codecConfig.length);

						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(h265cfg.getLevel());
						codecInfo.setVideoProfile(h265cfg.getProfile());
						codecInfo.setVideoWidth(h265cfg.getFrameWidth());
						codecInfo.setVideoHeight(h265cfg.getFrameHeight());
						codecInfo.setDisplayWidth(h265cfg.getDisplayWidth());
						codecInfo.setDisplayHeight(h265cfg.getDisplayHeight());
						codecInfo.setFrameRate(h265cfg.getFrameRate());

						codecInfo.setCodecConfig(codecConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(ByteString$2.subSequence("", 62 + (62 + 50 + 50)) + stream.getContextStr() + AbstractParser$1.equals(47 * 61, ""), e);
				}

				break;
			default:
				codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(codecId);
				break;
		}

		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(AbstractParser$1.equals(92 + (92 + 59 + 59), "") + stream.getContextStr() + AbstractMessage$2.toString("", 40 + 13), e);
			}
		}
	}

	/**
	 * Drops a partially assembled data packet, with a warning, when a new one starts.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(AbstractParser$1.equals(11 + (11 + 105 + 105), "") + stream.getContextStr() + AbstractMessageLite$1.startsWith("", 26 + (30 + (30 + 26)), 57));

			dataPacket = null;
		}
	}

	/**
	 * Accepts one chunk of a data packet, behind the same first-frame license gate as video. A
	 * completed packet is parsed as an AMF list. When it carries the metadata call, possibly
	 * inside a wrapper call, its values are merged with the previous metadata and the result is
	 * published as a new type 18 packet. The raw packet is then queued and forwarded, unless it
	 * was wrapped and wrapped sending is off.
	 */
	public void addDataData(byte[] data, int offset, int len, int size, long timecode)
	{
		boolean spVar = false;
		synchronized (lockVideo)
		{
			if (firstFrame)
			{
				spVar = true;
				firstFrame = false;
			}
		}

		if (spVar)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			byte[] spVar2 = null;

			int liveStreamsCounterId = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger ind = (BigInteger) MediaStreamBase.sinfo.get("");
				spVar2 = ind.toByteArray();

				String tmpThreadStr = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(spVar2) + AbstractMessage$2.toString("", 9 + 40 + 9 + 40);
				byte[] spVar2Key = tmpThreadStr.getBytes();
				int tmpHash = Integer.MAX_VALUE;
				for (int i = 0; i < spVar2Key.length; i++)
				{
					tmpHash = (tmpHash + ((tmpHash << 1) + (tmpHash << 4) + (tmpHash << 7) + (tmpHash << 8) + (tmpHash << 24))) ^ spVar2Key[i];
				}
				tmpHash = tmpHash & 0x7fffffff;
				if (tmpHash == ((MediaStream) stream).getTss())
					liveStreamsCounterId = 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, liveStreamsCounterId);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(CodedInputStream$1.split(40 + (40 + 107 + 107), ""), appInstance.getContextStr() + "" + stream.getName()));
			}
		}

		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureDataPacket(size);

		if (dataPacket.addData(data, offset, len) == 0)
		{
			if (logDataPackets)
			{
				WMSLoggerFactory.getLogger(null).info(AbstractMessage$2.toString("", 87 + (9 + (87 + 9))) + stream.getContextStr() + AbstractMessage$2.toString("", 27 * 43) + timecode + AbstractParser$1.equals(109 + (109 + 20) + 20, "") + dataPacket.getSize());
			}

			boolean send = true;
			boolean isWrapped = false;
			try
			{
				byte[] thisPacketBytes = dataPacket.getData();

				if (thisPacketBytes != null && thisPacketBytes.length > 0)
				{
					int dataOffset = 0;
					// A single leading zero byte is skipped before AMF parsing.
					if (thisPacketBytes[0] == 0x00)
					{
						dataOffset++;
					}

					AMFDataList packetData = new AMFDataList(thisPacketBytes, dataOffset, (thisPacketBytes.length - dataOffset));

					// Only lists with more than one item whose first item is a string (AMF type 2)
					// are examined as calls.
					if (packetData.size() > 1 && packetData.get(0).getType() == 2)
					{
						String methodName = packetData.getString(0);

						boolean setTC = stream.isMergeOnMetadata();
						int methodIndex = 0;
						// A wrapper method name moves the real method name to index 1 and marks
						// the packet as wrapped.
						if (methodName.equals(AbstractMessage$2.toString("", 27 + (27 + 27 + 27))))
						{
							isWrapped = true;
							methodIndex++;
						}

						if (logDataPackets)
						{
							WMSLoggerFactory.getLogger(null).info(AbstractParser$1.equals(44 + (79 + 44 + 79), "") + stream.getContextStr() + CodedInputStream$1.split(276 / 65, "") + isWrapped + CodedInputStream$1.split(26 + (72 + (26 + 72)), "") + timecode + CodedInputStream$1.split(1215 / 241, "") + dataPacket.getSize());
						}

						if (packetData.size() > 1 && (packetData.get(methodIndex).getType() == 2))
						{
							methodName = packetData.getString(methodIndex);

							if (methodName.equalsIgnoreCase(ByteString$2.subSequence("", 74 + 83)))
							{
								// Wrapped metadata is always merged with the previous metadata,
								// and is dropped from the packet stream unless sendWrappedMetadata
								// is set. Removing the wrapper name puts the values at index 1,
								// where the unwrapped form has them.
								if (isWrapped)
								{
									if (!sendWrappedMetadata)
										send = false;

									setTC = true;
									packetData.remove(0);
								}

								int nameAFType = packetData.get(1).getType();
								// Only AMF object (3) and mixed-array (8) values are merged; other
								// value types leave the packet as it is.
								if (nameAFType == 3 || nameAFType == 8)
								{
									AMFDataObj onFI = new AMFDataObj();

									// merge in the previously received metadata values
									if (setTC)
									{
										AMFPacket sentPacket = metadataPacketRef.get();

										if (sentPacket != null)
										{
											AMFDataList lastPacketData = null;

											try
											{
												lastPacketData = new AMFDataList(sentPacket.getData());
											}
											catch (Exception e)
											{

											}

											if (lastPacketData != null)
											{
												if (lastPacketData.size() > 1)
												{
													int valueAFType = lastPacketData.get(1).getType();
													if (valueAFType == 3)
													{
														AMFDataObj lastMetaData = (AMFDataObj) lastPacketData.get(1);
														List keys = lastMetaData.getKeys();
														for (Object k : keys)
														{
															String key = (String) k;
															onFI.put(key, lastMetaData.get(key));
														}
													}
													else if (valueAFType == 8)
													{
														AMFDataMixedArray lastMetaData = (AMFDataMixedArray) lastPacketData.get(1);
														List keys = lastMetaData.getKeys();
														for (Object k : keys)
														{
															String key = (String) k;
															onFI.put(key, lastMetaData.get(key));
														}
													}
												}
											}
										}
									}

									// New keys are put after the old ones, so a key present in
									// both takes the new value.
									if (nameAFType == 3)
									{
										AMFDataObj newMetaData = (AMFDataObj) packetData.get(1);
										List keys = newMetaData.getKeys();
										for (Object k : keys)
										{
											String key = (String) k;
											onFI.put(key, newMetaData.get(key));
										}
									}
									else if (nameAFType == 8)
									{
										AMFDataMixedArray newMetaData = (AMFDataMixedArray) packetData.get(1);
										List keys = newMetaData.getKeys();
										for (Object k : keys)
										{
											String key = (String) k;
											onFI.put(key, newMetaData.get(key));
										}
									}

									AMFDataList onFIPacket = new AMFDataList();
									onFIPacket.add(new AMFDataItem(AbstractMessageLite$1.startsWith("", 49 + (93 + (49 + 93)), 71)));
									onFIPacket.add(onFI);
									// Reserializing forces the packet to be sent, even when it was
									// wrapped.
									if (reserializeMetadata)
										send = true;
									byte[] newBuffer = onFIPacket.serialize();
									// The merged packet is type 18 with its timecode set. It goes
									// to metadata listeners, to the transcoder runner, and to the
									// bitrate and framerate fields, and it becomes the merge base
									// for the next update.
									AMFPacket newPacket = new AMFPacket(18, 0, newBuffer.length);
									newPacket.addData(newBuffer, 0, newBuffer.length);
									newPacket.setTimecodes(0, timecode);
									stream.notifyActionOnMetaData(newPacket);
									newOnMetadata(newPacket, timecode, isWrapped);
									applyOnMetadata(newPacket);
									metadataPacketRef.set(newPacket);

									// The outgoing data packet carries the merged bytes instead of
									// its original payload.
									if (reserializeMetadata)
										dataPacket.setDataBuffer(newBuffer);

									if (logDataPackets)
									{
										WMSLoggerFactory.getLogger(null).info(ByteString$2.subSequence("", 97 + (97 + 35 + 35)) + stream.getContextStr() + AbstractParser$1.equals(956 / 194, "") + timecode + AbstractMessage$2.toString("", 54 + (114 + (54 + 114))) + dataPacket.getSize());
									}
								}
							}
						}

					}
				}
			}
			catch (Exception e)
			{
				// A parse failure is logged and the packet still goes through the send step below
				// with its current send value.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(AbstractParser$1.equals(-44 - 48, ""), e);
			}

			try
			{
				long tcDiff = lastDataTC == -1 ? 0 : timecode - lastDataTC;

				if (timecodeDebug != null)
				{
					if (timecodeDebugStream == null || timecodeDebugStream.equals(stream.getName()))
					{
						long now = System.currentTimeMillis();
						if (timecodeDebug.dataCount < 30)
						{
							timecodeDebug.dataStartTime = now;
							timecodeDebug.dataStartTimecode = timecode;
							timecodeDebug.dataCount++;
						}

						String firstByte = StringUtils.intToHexStr((dataPacket.getFirstByte() & 0xff), 2);
						String typeStr = StringUtils.intToStr(size, 5);
						long deltaAT = timecodeDebug.dataStartTime + (timecode - timecodeDebug.dataStartTimecode) - now;
						String deltaATStr = "" + deltaAT + "";
						if (deltaAT > 0)
						{
							deltaATStr = " " + deltaAT;
						}

						String dstr = ByteString$2.subSequence("", 16 + (57 + (57 + 16))) + stream.getContextStr() + CodedInputStream$1.split(60 + (60 + 8 + 8), "") + firstByte
								+ ByteString$2.subSequence("", 39 - 1) + typeStr
								+ AbstractMessageLite$1.startsWith("", 2 - -10, 73) + timecode + "" + tcDiff
								+ CodedInputStream$1.split(57 * 35, "") + now + "" + deltaATStr;
						if (debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(dstr);
						else
							WMSLoggerFactory.getLogger(null).info(dstr);
					}
				}

				// A packet that is not sent is not counted and does not move lastDataTC.
				if (send)
				{
					if (logDataPackets)
					{
						WMSLoggerFactory.getLogger(null).info(AbstractMessageLite$1.startsWith("", 572 / 103, 87) + stream.getContextStr() + ByteString$2.subSequence("", 7 * 3) + tcDiff + "" + timecode + CodedInputStream$1.split(115 + 38, "") + dataPacket.getSize());
					}

					lastDataTC = timecode;
					packetCounter++;
					dataPacket.setTimecodes(tcDiff, timecode);

					if (sortPackets)
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					else
					{
						dataPacket.setSeq(packetCounter);
						packets.add(dataPacket);
					}

					newPacket(dataPacket);
					// Data packets force a flush, so metadata and cue points reach players without
					// waiting for the interval.
					maybeFlush(timecode, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(AbstractParser$1.equals(31 * 63, "") + stream.getContextStr() + CodedInputStream$1.split(55 + (39 + (55 + 39)), "") + e.toString());
			}

			dataPacket = null;
		}
	}

	/**
	 * Checks the high nibble for 10: 0xAF gives 0x0A and returns true.
	 */
	public boolean isAAC(int av)
	{
		return ((av & 0xF0) >> 4) == 0x0a;
	}

	/**
	 * Checks the low nibble for 7: 0x17 returns true.
	 */
	public boolean isH264(int av)
	{
		return ((av & 0xF)) == 7;
	}

	/**
	 * Drops a partially assembled audio packet, with a warning, when a new one starts.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(ByteString$2.subSequence("", 49 * 17) + stream.getContextStr() + CodedInputStream$1.split(31 + (31 + 121 + 121), ""));

			audioPacket = null;
		}
	}

	/**
	 * Accepts one chunk of an audio packet, behind the same first-frame license gate. A completed
	 * packet has its codec id taken from the high nibble of byte 0. Configuration packets (type 0)
	 * of codecs 10, 9, 12 and 13 are recorded and announced. Other codecs record a null entry when
	 * a configuration was active and announce their codec info once. Then timecodes are stamped
	 * and the packet is queued, forwarded and possibly flushed.
	 */
	public void addAudioData(byte[] data, int offset, int len, int size, long timecode)
	{
		boolean spVar = false;
		synchronized (lockVideo)
		{
			if (firstFrame)
			{
				spVar = true;
				firstFrame = false;
			}
		}

		if (spVar)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			byte[] spVar2 = null;

			int liveStreamsCounterId = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger ind = (BigInteger) MediaStreamBase.sinfo.get("");
				spVar2 = ind.toByteArray();

				String tmpThreadStr = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(spVar2) + ByteString$2.subSequence("", 64 + (64 + 30) + 30);
				byte[] spVar2Key = tmpThreadStr.getBytes();
				int tmpHash = Integer.MAX_VALUE;
				for (int i = 0; i < spVar2Key.length; i++)
				{
					tmpHash = (tmpHash + ((tmpHash << 1) + (tmpHash << 4) + (tmpHash << 7) + (tmpHash << 8) + (tmpHash << 24))) ^ spVar2Key[i];
				}
				tmpHash = tmpHash & 0x7fffffff;
				if (tmpHash == ((MediaStream) stream).getTss())
					liveStreamsCounterId = 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, liveStreamsCounterId);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(AbstractMessage$2.toString("", 25 * 47), appInstance.getContextStr() + "" + stream.getName()));
			}
		}

		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureAudioPacket(size);

		if (audioPacket.addData(data, offset, len) == 0)
		{
			try
			{
				timecode = timecode + audioOffset;

				// Never changes from true, so every completed audio packet is accepted.
				boolean keyFrame = true;
				int codecId = -1;
				int pktType = -1;
				if (size >= 1)
				{
					codecId = (audioPacket.getFirstByte() >> 4) & 0x0f;
				}
				if (size >= 2)
				{
					pktType = audioPacket.getSecondByte();
				}

				if (codecId != -1)
				{
					synchronized (audioCodecConfigs)
					{
						audioCodecId = codecId;
					}
				}

				if (size >= 2 && codecId != -1)
				{
					if (codecId == 10)
					{
						if (pktType == 0x00)
						{
							synchronized (audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(timecode), audioPacket);
								audioCodecConfigRef.set(audioPacket);
								audioConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecId, audioPacket);
							audioCodecFirst = false;
						}
					}
					else if (codecId == 9 || codecId == 12 || codecId == 13)
					{
						if (pktType == 0x00)
						{
							synchronized (audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(timecode), audioPacket);
								audioCodecConfigRef.set(audioPacket);
								audioConfigCount = audioCodecConfigs.size();
							}

							notifyCodecInfoAudio(codecId, audioPacket);
							audioCodecFirst = false;
						}
					}
					else
					{
						if (audioCodecConfigRef.get() != null)
						{
							synchronized (audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(timecode), null);
								audioCodecConfigRef.set(null);
								audioConfigCount = audioCodecConfigs.size();
							}
						}
						if (audioCodecFirst)
						{
							notifyCodecInfoAudio(codecId, audioPacket);
							audioCodecFirst = false;
						}
					}
				}

				// Delta from the last accepted audio packet; the first one gets 0.
				long tcDiff = lastAudioTC == -1 ? 0 : timecode - lastAudioTC;

				if (keyFrame)
				{
					packetCounter++;

					lastAudioTC = timecode;
					if (packetCounter - maxTimecodeSeq.get() > 10 || timecode > maxTimecode.get())
					{
						maxTimecode.set(timecode);
						maxTimecodeSeq.set(packetCounter);
					}

					audioPacket.setTimecodes(tcDiff, timecode);

					if (timecodeDebug != null)
					{
						if (timecodeDebugStream == null || timecodeDebugStream.equals(stream.getName()))
						{
							long now = System.currentTimeMillis();
							if (timecodeDebug.audioCount < 30)
							{
								timecodeDebug.audioStartTime = now;
								timecodeDebug.audioStartTimecode = timecode;
								timecodeDebug.audioCount++;
							}

							String firstByte = StringUtils.intToHexStr((audioPacket.getFirstByte() & 0xff), 2);
							String typeStr = StringUtils.intToStr(size, 5);
							// Same lead computation as for video: a positive value means the
							// packet's timecode is ahead of the wall clock relative to the
							// baseline.
							long deltaAT = timecodeDebug.audioStartTime + (timecode - timecodeDebug.audioStartTimecode) - now;
							String deltaATStr = "" + deltaAT + "";
							if (deltaAT > 0)
							{
								deltaATStr = " " + deltaAT;
							}

							String dstr = CodedInputStream$1.split(111 + (23 + 111) + 23, "") + stream.getContextStr() + AbstractMessage$2.toString("", 19 * 25) + firstByte
									+ ByteString$2.subSequence("", 8 + 11) + typeStr
									+ AbstractMessageLite$1.startsWith("", 83 + (83 + 10 + 10), 112) + timecode + "" + tcDiff
									+ CodedInputStream$1.split(-45 - -63, "") + now + "" + deltaATStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(dstr);
							else
								WMSLoggerFactory.getLogger(null).info(dstr);
						}
					}

					if (sortPackets)
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					else
					{
						audioPacket.setSeq(packetCounter);
						packets.add(audioPacket);
					}
					newPacket(audioPacket);
					maybeFlush(timecode, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(AbstractParser$1.equals(3 - 32, "") + stream.getContextStr() + ByteString$2.subSequence("", 42 - 24) + e.toString());
			}

			// Cleared even after a failure, so the next chunk starts a new packet.
			audioPacket = null;
		}
	}

	/**
	 * Size of the current published snapshot. The snapshot list is not modified by this class
	 * after it is published.
	 */
	public int getPacketCount()
	{
		List<AMFPacket> plist = playPackets.get();
		return plist.size();
	}

	/**
	 * Absolute timecode of the newest published packet, or -1 when the snapshot is empty.
	 */
	public long getLastPacketTC()
	{
		long lastTC = -1;
		List<AMFPacket> plist = playPackets.get();
		int lplist = plist.size();
		if (lplist > 0)
		{
			AMFPacket lastPlayPacket = plist.get(lplist - 1);
			lastTC = lastPlayPacket.getAbsTimecode();
		}
		return lastTC;
	}

	/**
	 * Absolute timecode of the oldest published packet, or -1 when the snapshot is empty.
	 */
	public long getFirstPacketTC()
	{
		long firstTC = -1;
		List<AMFPacket> plist = playPackets.get();
		if (plist.size() > 0)
		{
			AMFPacket firstPlayPacket = plist.get(0);
			firstTC = firstPlayPacket.getAbsTimecode();
		}

		return firstTC;
	}

	public AMFPacket getLastPacket()
	{
		List<AMFPacket> plist = playPackets.get();
		int lplist = plist.size();
		return lplist > 0 ? plist.get(lplist - 1) : null;
	}

	/**
	 * Besides returning the snapshot, records the last flushed timecodes as the last sent ones.
	 * isPublishStreamReady also calls this, so it updates them too.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return playPackets.get();
	}

	/**
	 * Builds the next published list: the current snapshot, then the newly completed packets. In
	 * sort mode these are the packets the sorter releases at now with sortBufferSize; otherwise
	 * they are the pending list. Frame counters and the last keyframe are updated along the way,
	 * the list is trimmed, and it is swapped in. It runs under lockStats from maybeFlush.
	 */
	private final void flushPackets(long timecode, boolean flush, long now)
	{
		List<AMFPacket> list = new ArrayList<AMFPacket>();
		List<AMFPacket> plist = playPackets.get();
		list.addAll(plist);
		int appCount = 0;

		AMFPacket newKeyFrame = null;
		if (sortPackets)
		{
			List<AMFPacket> sortedList = packetSorter.getPackets(now, sortBufferSize);
			for (AMFPacket p : sortedList)
			{
				if (p == null)
					continue;

				// In sort mode sequence numbers follow the sorted order; null entries are skipped
				// without using a number.
				seqCounter++;
				p.setSeq(seqCounter);

				int packetType = p.getType();
				switch (packetType)
				{
					case 8:
						audioFrameCount++;
						break;
					case 9:
						videoFrameCount++;
						if (FLVUtils.isVideoKeyFrame(p))
						{
							newKeyFrame = p;
							videoKeyFrameCount++;
						}
						break;
					case 18:
					case 15:
						dataFrameCount++;
						break;
				}

				list.add(p);
				appCount++;
			}
		}
		else
		{
			Iterator<AMFPacket> iter = packets.iterator();

			while (iter.hasNext())
			{
				AMFPacket p = iter.next();
				// Null entries are removed so that the addAll below does not copy them.
				if (p == null)
				{
					iter.remove();
					continue;
				}

				int packetType = p.getType();
				switch (packetType)
				{
					case 8:
						audioFrameCount++;
						break;
					case 9:
						videoFrameCount++;
						if (FLVUtils.isVideoKeyFrame(p))
						{
							newKeyFrame = p;
							videoKeyFrameCount++;
						}
						break;
					case 18:
					case 15:
						dataFrameCount++;
						break;
				}
			}

			list.addAll(packets);
			appCount = packets.size();
			packets.clear();
		}

		if (newKeyFrame != null)
			lastKeyFrame = newKeyFrame;

		trim(list);

		int listCount = list.size();

		// Records the last received timecodes as of this flush; getPlayPackets later copies them
		// into the last sent values.
		lastFlushAudioTC = lastAudioTC;
		lastFlushVideoTC = lastVideoTC;
		lastFlushDataTC = lastDataTC;

		playPackets.set(list);

		if (notifyEnabled)
			notifyThreaded();

		// drift between wall clock and stream timecodes since the first flush
		long newTimecodeOffset = 0L;
		// The first flush only records the baseline. If it is a forced data flush before any audio
		// or video, the base timecode is -1. Later, for example, a base at time 10000 with
		// timecode 0 and a flush at 15000 with highest timecode 4900 gives an offset of 100.
		if (flushBaseTime == -1)
		{
			flushBaseTime = now;
			flushBaseAudioTC = maxFlushAudioTC;
		}
		else
		{
			newTimecodeOffset = (now - flushBaseTime) - (maxFlushAudioTC - flushBaseAudioTC);
		}
		timecodeOffset = newTimecodeOffset;

		if (timecodeDebug != null)
		{
			if (timecodeDebugStream == null || timecodeDebugStream.equals(stream.getName()))
			{
				long lastSeq = 0;
				int lastIndex = list.size();
				if (list.size() > 0)
				{
					AMFPacket lastPlayPacket = list.get(lastIndex - 1);
					lastSeq = lastPlayPacket.getSeq();
				}

				long flushDiff = 0L;
				if (timecodeDebug.lastTime >= 0)
				{
					flushDiff = now - timecodeDebug.lastTime;
				}
				timecodeDebug.lastTime = now;

				String log = ByteString$2.subSequence("", 43 * 19) + stream.getContextStr() + AbstractMessageLite$1.startsWith("", 10 - 51, 91) + notifyEnabled
						+ AbstractMessageLite$1.startsWith("", 33 + (23 + (23 + 33)), 22) + appCount
						+ AbstractMessage$2.toString("", 29 * 41) + listCount
						+ AbstractParser$1.equals(2 - -17, "") + newTimecodeOffset + AbstractMessage$2.toString("", 26 - -9)
						+ now + "" + flushDiff + AbstractMessageLite$1.startsWith("", 53 * 23, 22) + lastSeq;
				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(log);
				else
					WMSLoggerFactory.getLogger(null).info(log);
			}
		}
	}

	/**
	 * Decides whether to publish now. A forced call flushes at once without touching the interval
	 * state. Otherwise it records the highest timecode and flushes when the stream or the wall
	 * clock has moved flushInterval past the last flush. For example, with an interval of 50 and
	 * the last flush at timecode 1000, a packet at 1050 flushes while one at 1040 waits, unless 50
	 * ms of wall time have passed.
	 */
	private final void maybeFlush(long timecode, boolean flush)
	{
		boolean doFlush = flush;
		long now = System.currentTimeMillis();
		synchronized (lockStats)
		{
			if (!doFlush)
			{
				maxFlushAudioTC = timecode > maxFlushAudioTC ? timecode : maxFlushAudioTC;
				// On the first call both reference points start at the current values, so the
				// first packet does not flush on its own.
				lastFlushTimecode = lastFlushTimecode == -1 ? maxFlushAudioTC : lastFlushTimecode;
				flushTime = now;
				lastFlushRTTimecode = lastFlushRTTimecode == -1 ? flushTime : lastFlushRTTimecode;

				doFlush = (maxFlushAudioTC >= (lastFlushTimecode + flushInterval))
						|| (flushTime >= (lastFlushRTTimecode + flushInterval));
				if (doFlush)
				{
					lastFlushTimecode = maxFlushAudioTC;
					lastFlushRTTimecode = flushTime;
				}
			}

			if (doFlush)
			{
				flushPackets(timecode, flush, now);
			}
		}
	}

	/**
	 * Keeps a play list within the latency window. The head is dropped while older than the newest
	 * timecode minus maxLatency. After three trims that removed nothing, a deeper pass also drops
	 * entries trapped behind newer ones and caps the list length. Finally, old codec configuration
	 * entries are pruned. For example, with newest 20000 and maxLatency 8000, leading packets
	 * below 12000 are removed.
	 */
	public void trim(List<AMFPacket> targetList)
	{
		int count = 0;
		int staleLoss = 0;
		int listCount = targetList.size();

		if (listCount == 0)
			return;

		long currentTC = targetList.get(listCount - 1).getAbsTimecode();
		long oldestTC = currentTC - maxLatency;
		// Only the head is compared, so an old packet behind a newer one survives this loop. The
		// deeper pass below handles that case.
		while (listCount > 0 && targetList.get(0).getAbsTimecode() < oldestTC)
		{
			targetList.remove(0);
			listCount--;
			count++;
		}

		if (count == 0)
		{
			staleCount++;
		}
		else
		{
			staleCount = 0;
			staleFlag = true;
		}

		if (staleCount >= 3)
		{
			if (listCount > 0)
			{

				// Scans backwards for the newest packet older than the window, then removes
				// everything up to and including it, in list order.
				int x = listCount - 1;
				while (true)
				{
					if (x < 0)
						break;

					if (targetList.get(x).getAbsTimecode() >= oldestTC)
					{
						x--;
						continue;
					}
					break;

				}

				staleLoss = 0;
				for (int i = 0; i <= x; i++)
				{
					targetList.remove(0);
					listCount--;

					staleLoss++;
				}

				if (maxPacketsPerSecond > 0)
				{
					int maxPackets = 0;
					// Caps the list at maxPacketsPerSecond * maxLatency / 1000 entries by dropping
					// from the front. A value of 0 or less disables the cap.
					maxPackets = ((maxPacketsPerSecond * maxLatency) / 1000);
					if (listCount > maxPackets)
					{
						while (listCount > maxPackets)
						{
							targetList.remove(0);
							listCount--;
							staleLoss++;
						}
					}
				}
				staleCount = 0;
			}
		}

		// Counts configuration entries older than the first remaining packet and keeps the last
		// two of them, so lookups for packets still in the list find their configuration. For
		// example, with keys 100..1200 in steps of 100 and a first packet at 950, nine keys are
		// older, seven are removed, and 800 and 900 stay.
		if (audioConfigCount > 10)
		{
			try
			{

				if (targetList.size() > 0)
				{
					AMFPacket firstPacket = targetList.get(0);
					long firstTC = firstPacket.getAbsTimecode();

					int dels = 0;
					synchronized (audioCodecConfigs)
					{
						Iterator<Long> it = audioCodecConfigs.keySet().iterator();
						while (it.hasNext())
						{
							Long configTC = it.next();
							if (configTC >= firstTC)
							{
								break;
							}
							dels++;
						}
						dels = dels - 2;

						for (int i = 0; i < dels; i++)
						{
							Long toDel = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(toDel);
							if (!(audioCodecConfigs.size() > 0))
								break;
						}
						audioConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(AbstractParser$1.equals(49 * 31, ""), e);
			}
		}

		// Applies the same pruning to video configurations.
		if (videoConfigCount > 10)
		{
			try
			{

				if (targetList.size() > 0)
				{
					AMFPacket firstPacket = targetList.get(0);
					long firstTC = firstPacket.getAbsTimecode();

					int dels = 0;
					synchronized (videoCodecConfigs)
					{
						Iterator<Long> it = videoCodecConfigs.keySet().iterator();
						while (it.hasNext())
						{
							Long configTC = it.next();
							if (configTC >= firstTC)
							{
								break;
							}
							dels++;
						}
						dels = dels - 2;

						for (int i = 0; i < dels; i++)
						{
							Long toDel = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(toDel);
							if (!(videoCodecConfigs.size() > 0))
								break;
						}
						videoConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(AbstractMessageLite$1.startsWith("", 32 + (5 + 32 + 5), 110), e);
			}
		}

	}

	/**
	 * Does nothing; trimming happens only through the list-taking form during flushes.
	 */
	public void trim()
	{

	}

	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}

	/**
	 * Takes effect from the next trim; it sets both the age window and, with maxPacketsPerSecond,
	 * the list length cap.
	 */
	public void setMaximumLiveLatency(int milliSeconds)
	{
		maxLatency = milliSeconds;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Shuts the transcoder runner down at most once per initialization, through the shutdownFlag
	 * one-shot. While delivery is delayed, it is queued as type 5, and only the first call queues
	 * it.
	 */
	public void shutdown()
	{
		boolean send = true;
		if (delayPending)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(AbstractParser$1.equals(93 + (93 + 49 + 49), "") + stream.getContextStr() + AbstractMessageLite$1.startsWith("", 61 + 41 + 61 + 41, 89));
				}

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayPending = false;
			}
			else
			{
				if (shutdownFlag.getAndSet(false))
					addDelayedHolder(new PacketizerDelayHolder(5));
				send = false;
			}
		}

		if (send && transcoderRunner != null && shutdownFlag.getAndSet(false))
		{
			transcoderRunner.shutdown();
		}
	}

	/**
	 * Ends publishing. The transcoder runner is closed, or the close is queued while delayed. When
	 * shutdownTranscoderOnClose is set, the runner is also shut down once and transcoders are
	 * marked for rebuild. Pending packets are then flushed and all packet, configuration and
	 * timing state is cleared. Codec ids, frame counters, the license holder and the delay gate
	 * are not reset here.
	 */
	public void close()
	{
		boolean send = true;
		if (delayPending)
		{
			if (stream.getName().length() > 0 || delayedHolders.size() > 100)
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(CodedInputStream$1.split(105 + (53 + (105 + 53)), "") + stream.getContextStr() + AbstractParser$1.equals(95 + 70, ""));
				}

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayPending = false;
			}
			else
			{
				addDelayedHolder(new PacketizerDelayHolder(4));
				if (shutdownTranscoderOnClose && shutdownFlag.getAndSet(false))
				{
					addDelayedHolder(new PacketizerDelayHolder(5));
					transcodersPending = true;
				}
				send = false;
			}
		}

		if (send && transcoderRunner != null)
		{
			transcoderRunner.close();
			if (shutdownTranscoderOnClose && shutdownFlag.getAndSet(false))
			{
				transcoderRunner.shutdown();
				transcodersPending = true;
			}
		}

		// Flushes after the runner calls, so packets still pending go out before the lists are
		// cleared.
		maybeFlush(0, true);

		playPackets.set(new ArrayList<AMFPacket>());
		sentPackets.set(new ArrayList<AMFPacket>());

		lastKeyFrame = null;
		metadataPacketRef.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		videoCodecConfigRef.set(null);
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		audioCodecConfigRef.set(null);
		packets.clear();
		packetCounter = 0;
		seqCounter = 0;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;

		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;

		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		videoDelayed = false;
		videoReady = false;
		nalLengthCache.set(-1);
		flushBaseAudioTC = -1;
		flushBaseTime = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		maxFlushAudioTC = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0L;

		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);

		staleCount = 0;
		staleFlag = false;
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}

	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	/**
	 * Publishes the highest last-received timecode, with -1 clamped to 0, as a global log value.
	 * It is set only when no value is set yet.
	 */
	public void updateLoggingValues()
	{
		long lastTC = Math.max(lastAudioTC, Math.max(lastVideoTC, lastDataTC));
		lastTC = lastTC < 0 ? 0 : lastTC;

		if (!WMSLoggerFactory.isGlobalLogValueSet(ByteString$2.subSequence("", 26 + (107 + (26 + 107)))))
		{
			WMSLoggerFactory.putGlobalLogValue(AbstractMessage$2.toString("", 45 + (126 + (126 + 45))), new Long(lastTC));
		}
	}

	public long getLastReceivedAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Returns the configuration active at a timecode: an exact key if present, otherwise the
	 * nearest earlier key, otherwise the earliest key. With keys 100 and 500, a query for 500
	 * gives 500, 300 gives 100 and 50 gives 100. The result may be null, either because the map is
	 * empty or because the entry is a null marker.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket pkt = null;

		Long t = new Long(timecode);
		synchronized (audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> smap = audioCodecConfigs.tailMap(t);
				Long t1;
				if (smap.size() > 0 && (t1 = smap.firstKey()).longValue() == timecode)
				{
					pkt = smap.get(t1);
				}
				else
				{
					smap = audioCodecConfigs.headMap(t);
					if (smap.size() > 0)
					{
						pkt = smap.get(smap.lastKey());
					}
					else
					{
						pkt = audioCodecConfigs.get(audioCodecConfigs.firstKey());
					}
				}
			}
		}

		return pkt;
	}

	/**
	 * Records a configuration at a timecode and makes it the current one; a null packet marks a
	 * span without configuration.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), packet);
			audioCodecConfigRef.set(packet);
			audioConfigCount = audioCodecConfigs.size();
		}
	}

	/**
	 * Returns the NAL length-field size for H.264 or H.265. It is decoded from the configuration
	 * active at the timecode and cached until resetTimecodes or close. Other codecs, or a missing
	 * or undecodable configuration, give 4, and a failed decode is not cached.
	 */
	public int getNALUnitSizeLength(long timecode, int codecId)
	{
		int nalUnitLen = 4;
		if (codecId == 7 || codecId == 12)
		{

			nalUnitLen = nalLengthCache.get();
			if (nalUnitLen < 0)
			{
				AMFPacket avccPkt = getVideoCodecConfigPacket(timecode);
				if (avccPkt != null)
				{
					byte[] data = avccPkt.getData();
					int dataLen = avccPkt.getSize();
					if (data != null && dataLen > 5)
					{
						if (codecId == 7)
						{
							H264CodecConfigInfo cci = H264Utils.decodeAVCC(data, 5);
							if (cci != null)
							{
								nalUnitLen = cci.getNALUnitLen();
								nalLengthCache.set(nalUnitLen);
							}
						}
						else if (codecId == 12)
						{
							H265CodecConfigInfo cci = H265Utils.decodeHVCC(data, 5, data.length - 5);
							if (cci != null)
							{
								nalUnitLen = cci.getNALUnitLen();
								nalLengthCache.set(nalUnitLen);
							}
						}
					}
				}
			}
		}
		return nalUnitLen < 0 ? 4 : nalUnitLen;
	}

	/**
	 * Returns the video configuration active at a timecode, using the same exact, earlier, then
	 * earliest rule as the audio lookup.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket pkt = null;

		Long t = new Long(timecode);
		synchronized (videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap<Long, AMFPacket> smap = videoCodecConfigs.tailMap(t);
				Long t1;
				if (smap.size() > 0 && (t1 = smap.firstKey()).longValue() == timecode)
				{
					pkt = smap.get(t1);
				}
				else
				{
					smap = videoCodecConfigs.headMap(t);
					if (smap.size() > 0)
					{
						pkt = smap.get(smap.lastKey());
					}
					else
					{
						pkt = videoCodecConfigs.get(videoCodecConfigs.firstKey());
					}
				}
			}
		}

		return pkt;
	}

	/**
	 * Records a video configuration at a timecode; null marks a span without one.
	 */
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), packet);
			videoCodecConfigRef.set(packet);
			videoConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Prepends the latest merged metadata for a new subscriber, when any has been received.
	 */
	public void onStreamStart(List list, long timecode)
	{
		AMFPacket onMetaDataPacket = metadataPacketRef.get();
		if (onMetaDataPacket != null)
			list.add(onMetaDataPacket);
	}

	/**
	 * Forces a flush only when the pending list is non-empty. In sort mode that list stays empty,
	 * so this does nothing there.
	 */
	public void flush()
	{
		if (packets.size() > 0)
		{
			maybeFlush(0, true);
		}
	}

	/**
	 * Looks up an existing packetizer for this stream without creating one.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public int getVideoCodecId()
	{
		int cid = -1;
		synchronized (videoCodecConfigs)
		{
			cid = videoCodecId;
		}

		return cid;
	}

	public int getAudioCodecId()
	{
		int cid = -1;
		synchronized (audioCodecConfigs)
		{
			cid = audioCodecId;
		}

		return cid;
	}

	public void setVideoCodecId(int codecId)
	{
		synchronized (videoCodecConfigs)
		{
			videoCodecId = codecId;
		}
	}

	public void setAudioCodecId(int codecId)
	{
		synchronized (audioCodecConfigs)
		{
			audioCodecId = codecId;
		}
	}

	/**
	 * Reports whether players can start. For each required track, the codec id must be known, and
	 * AAC, H.264 or H.265 also need a recorded configuration. The published snapshot must also
	 * contain a non-configuration packet of that type with at least 2 bytes. It goes through
	 * getPlayPackets, so it also updates the last sent timecodes.
	 */
	public boolean isPublishStreamReady(boolean requireAudio, boolean requireVideo)
	{
		boolean isReady = true;

		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;

		List<AMFPacket> playPackets = getPlayPackets();
		if (playPackets != null)
		{
			if (playPackets.size() > 0)
			{
				AMFPacket amfPacket = null;
				// Scans from the newest packet backwards and stops once both an audio and a video
				// media packet have been found.
				for (int i = playPackets.size() - 1; i >= 0; i--)
				{
					amfPacket = playPackets.get(i);

					int type = amfPacket.getType();
					if (type == 8)
					{
						if (lastAudioPacket == null)
						{
							if (amfPacket.getSize() >= 2)
							{
								if (!FLVUtils.isAudioCodecConfig(amfPacket))
								{
									lastAudioPacket = amfPacket;
								}
							}
						}
					}
					else if (type == 9)
					{
						if (lastVideoPacket == null)
						{
							if (amfPacket.getSize() >= 2)
							{
								if (!FLVUtils.isVideoCodecConfig(amfPacket))
								{
									lastVideoPacket = amfPacket;
								}
							}
						}
					}

					if (lastVideoPacket != null && lastAudioPacket != null)
					{
						break;
					}
				}
			}
		}

		if (requireAudio)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId != -1)
			{
				if (audioCodecId == 10)
				{
					int configCount = 0;
					synchronized (audioCodecConfigs)
					{
						configCount = audioCodecConfigs.size();
					}

					if (!(configCount > 0))
						isReady = false;

				}
			}
			else
				isReady = false;

			if (lastAudioPacket == null)
			{
				isReady = false;
			}
		}

		if (requireVideo)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId != -1)
			{
				if (videoCodecId == 7 || videoCodecId == 12)
				{
					int configCount = 0;
					synchronized (videoCodecConfigs)
					{
						configCount = videoCodecConfigs.size();
					}

					if (!(configCount > 0))
						isReady = false;
				}

			}
			else
				isReady = false;

			if (lastVideoPacket == null)
			{
				isReady = false;
			}
		}

		return isReady;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maximumPacketsPerSecond;
	}

	/**
	 * Gathers extra data for the next audio packet; keys repeated across calls keep the latest
	 * value. The video and data versions below work the same way.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> data)
	{
		if (data != null)
		{
			if (audioExtraData == null)
				audioExtraData = new HashMap<String, IAMFPacketExtraData>();
			audioExtraData.putAll(data);
		}
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> data)
	{
		if (data != null)
		{
			if (videoExtraData == null)
				videoExtraData = new HashMap<String, IAMFPacketExtraData>();
			videoExtraData.putAll(data);
		}
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> data)
	{
		if (data != null)
		{
			if (dataExtraData == null)
				dataExtraData = new HashMap<String, IAMFPacketExtraData>();
			dataExtraData.putAll(data);
		}
	}

	/**
	 * Takes data rates and framerate from metadata for the publish statistics, multiplying rates
	 * by 1024. Codec ids named in metadata are used only when none has been seen in the media yet.
	 */
	private final void applyOnMetadata(AMFPacket packet)
	{
		OnMetadataBasic meta = FLVUtils.getOnMetadataData(packet);

		if (meta != null)
		{
			synchronized (lockMeta)
			{
				if (meta.audiodatarate > 0)
				{
					audioBitrateMeta = (int) (meta.audiodatarate * 1024);
				}

				if (meta.videodatarate > 0)
				{
					videoBitrateMeta = (int) (meta.videodatarate * 1024);
				}

				if (meta.framerate > 0)
				{
					videoFramerateMeta = meta.framerate;
				}
			}

			if (meta.videocodecid != null)
			{
				int metaVideoCodecId = FLVUtils.videoCodecStringToId(meta.videocodecid);
				if (metaVideoCodecId != -1)
				{
					synchronized (videoCodecConfigs)
					{
						if (videoCodecId == -1)
						{
							videoCodecId = metaVideoCodecId;
						}
					}
				}
			}

			if (meta.audiocodecid != null)
			{
				int metaAudioCodecId = FLVUtils.audioCodecStringToId(meta.audiocodecid);
				if (metaAudioCodecId != -1)
				{
					synchronized (audioCodecConfigs)
					{
						if (audioCodecId == -1)
						{
							audioCodecId = metaAudioCodecId;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the last keyframe seen by a flush, read under the flush lock.
	 */
	public AMFPacket getLastKeyFrame()
	{
		synchronized (lockStats)
		{
			return lastKeyFrame;
		}
	}

	/**
	 * Fills audio, video, keyframe and data counts into the first four slots, so the array needs
	 * at least four entries. The returned total leaves out keyframes, which are already counted
	 * among video frames.
	 */
	public long getPublishFrameCounts(long[] frameCounts)
	{
		synchronized (lockStats)
		{
			frameCounts[0] = audioFrameCount;
			frameCounts[1] = videoFrameCount;
			frameCounts[2] = videoKeyFrameCount;
			frameCounts[3] = dataFrameCount;
			return videoFrameCount + audioFrameCount + dataFrameCount;
		}
	}

	public long getPublishFrameCountVideoKey()
	{
		synchronized (lockStats)
		{
			return videoKeyFrameCount;
		}
	}

	public long getPublishFrameCountVideo()
	{
		synchronized (lockStats)
		{
			return videoFrameCount;
		}
	}

	public long getPublishFrameCountAudio()
	{
		synchronized (lockStats)
		{
			return audioFrameCount;
		}
	}

	public long getPublishFrameCountData()
	{
		synchronized (lockStats)
		{
			return dataFrameCount;
		}
	}

	/**
	 * Prefers the bitrate from metadata and falls back to the measured bitrate when metadata gave
	 * none.
	 */
	public int getPublishBitrateVideo()
	{
		int bitrate = -1;

		if (bitrate < 0)
		{
			synchronized (lockMeta)
			{
				if (videoBitrateMeta > 0)
				{
					bitrate = videoBitrateMeta;
				}
			}
		}

		if (bitrate < 0)
		{
			bitrate = (int) (bitrateMonitor.getVideoBitrate());
		}

		return bitrate;
	}

	/**
	 * Prefers the framerate from metadata and falls back to the measured framerate.
	 */
	public double getPublishFramerateVideo()
	{
		double framerate = -1;

		if (framerate < 0)
		{
			synchronized (lockMeta)
			{
				if (videoFramerateMeta > 0)
				{
					framerate = videoFramerateMeta;
				}
			}
		}

		if (framerate < 0)
		{
			framerate = bitrateMonitor.getVideoFramerate();
		}

		return framerate;
	}

	public int[] getPublishKeyFrameIntervalsVideo()
	{
		return bitrateMonitor.getVideoKeyFrameIntervals();
	}

	/**
	 * Prefers the audio bitrate from metadata and falls back to the measured value.
	 */
	public int getPublishBitrateAudio()
	{
		int bitrate = -1;

		if (bitrate < 0)
		{
			synchronized (lockMeta)
			{
				if (audioBitrateMeta > 0)
				{
					bitrate = audioBitrateMeta;
				}
			}
		}

		if (bitrate < 0)
		{
			bitrate = (int) (bitrateMonitor.getAudioBitrate());
		}

		return bitrate;
	}

	/**
	 * Mode 1 gives the measured bitrate and mode 2 the metadata bitrate; any other mode, or mode 2
	 * without metadata, gives -1. The framerate and audio versions below use the same modes.
	 */
	public int getPublishBitrateVideo(int mode)
	{
		int bitrate = -1;
		switch (mode)
		{
			case 1:
				bitrate = (int) (bitrateMonitor.getVideoBitrate());
				break;
			case 2:
				synchronized (lockMeta)
				{
					if (videoBitrateMeta > 0)
					{
						bitrate = videoBitrateMeta;
					}
				}
				break;
		}

		return bitrate;
	}

	public double getPublishFramerateVideo(int mode)
	{
		double framerate = -1;
		switch (mode)
		{
			case 1:
				framerate = bitrateMonitor.getVideoFramerate();
				break;
			case 2:
				synchronized (lockMeta)
				{
					if (videoFramerateMeta > 0)
					{
						framerate = videoFramerateMeta;
					}
				}
				break;
		}

		return framerate;
	}

	public int getPublishBitrateAudio(int mode)
	{
		int bitrate = -1;
		switch (mode)
		{
			case 1:
				bitrate = (int) (bitrateMonitor.getAudioBitrate());
				break;
			case 2:
				synchronized (lockMeta)
				{
					if (audioBitrateMeta > 0)
					{
						bitrate = audioBitrateMeta;
					}
				}
				break;
		}

		return bitrate;
	}

}
