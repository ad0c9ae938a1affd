/*
 * Plays a test video through MediaPlayer and measures loading, playback, stalls and network
 * traffic. Progress is reported to mainHandler as numbered messages, and the results are finally
 * serialized under the "Video" JSON key. begin() either starts a VideoInfoFetcher thread or posts
 * a ready VideoSource as message 706; start2() then resets the counters, starts traffic
 * measurement, arms the timeout message and calls prepareAsync. MediaPlayer callbacks drive the
 * rest: onPrepared starts playback, buffering and info callbacks record samples and stall
 * intervals, and onCompletion, onError or endVideo2 close the run. Three runnables on timerHandler
 * poll position, stall time and traffic until endVideo2 removes them.
 */
package com.tm.speedtest.collector;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.autotest.AutomaticConfig;
import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;
import com.tm.listener.DataActivityListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.UidTrafficReader;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.speedtest.AppSettings;
import com.tm.v.query.PlaybackEventLog;
import com.tm.speedtest.tools.stream.ExternalVideoSource;
import com.tm.video.stream.VideoSource;
import com.tm.video.stream.VideoInfoFetcher;
import com.tm.video.stream.VideoStream;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoTestTask
	implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
	MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
	MediaPlayer.OnVideoSizeChangedListener, JsonWritable, DataActivityListener
{
	
	private final static String TAG = "RO.VideoTestTask";
	private final PlaybackEventLog eventLog;
	/**
	 * Once scheduled by the first onDataActivityChanged call, this takes a traffic sample every
	 * 500 ms by calling that method with direction 3. Only stopMeasuring or endVideo2 removes it.
	 */
	private final Runnable activityRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			VideoTestTask.this.onDataActivityChanged(3);
			VideoTestTask.this.timerHandler.postDelayed(this, 500);
		}
	};
	/**
	 * Reports the playback position as message 717 and, while playing, reschedules itself for the
	 * next whole second of position. For example, at 2,300 ms it waits 700 ms. A paused or
	 * finished player ends the chain.
	 */
	private final Runnable positionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (mediaPlayer != null)
			{
				int currentPosition = mediaPlayer.getCurrentPosition();
				mainHandler.obtainMessage(717, Integer.valueOf(currentPosition)).sendToTarget();
				if (mediaPlayer.isPlaying())
				{
					timerHandler.postDelayed(this, 1000 - currentPosition % 1000);
				}
			}
		}
	};
	/**
	 * Adds the elapsed stall time every second while playing is true, which is between the
	 * buffering-start and buffering-end codes in onInfo.
	 */
	private final Runnable stallRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			updateStallTime();
			if (playing)
			{
				timerHandler.postDelayed(this, 1000);
			}
		}
	};
	private final Handler mainHandler;
	private final Handler timerHandler;
	private int duration = 0;
	private int currentPosition = 0;
	private long startTime;
	private long loadedTime;
	private long lastTime;
	private boolean prepared = false;
	private boolean finished = false;
	private boolean ended = false;
	private boolean stalled;
	private String errorMessage;
	/**
	 * Four parallel 180-slot sample vectors indexed by sampleCount. start2 fills them with zeros,
	 * and recordSample writes them.
	 */
	private Integer[] bufferVec;
	private Integer[] positionVec;
	private Integer[] playTimeVec;
	private Integer[] loadTimeVec;
	private int sampleCount;
	private int bufferPercent;
	private Uri videoUri = null;
	private MediaPlayer mediaPlayer;
	private AppSettings config;
	@Nullable
	private VideoSource videoItem = null;
	private boolean playing = false;
	private int stallCount = 0;
	private long stallTime = 0;
	private long stallStart;
	private long initTime;
	private long endTime;
	private String envPre = "";
	private String envPost = "";
	/**
	 * Defaults to 60 s and is replaced by config.getVideoTimeout() when that value is positive.
	 */
	private long timeoutMs = 60000;
	private List<Long> throughputSamples;
	private long baseBytes;
	private long bytesTotal;
	/**
	 * lastRxBytes and lastSampleTime mark the previous throughput sample; baseBytes is the RX plus
	 * TX total at the start of measurement.
	 */
	private long lastRxBytes;
	private long lastSampleTime;
	/**
	 * Set from SystemStats.getCurrentUid() in startMeasuring; traffic is read only when this value
	 * is above zero.
	 */
	private int networkType = -1;
	private boolean useTrafficStats = false;
	private boolean muted = false;
	private int videoDuration = -1;
	/**
	 * Ensures that only the first onDataActivityChanged call schedules activityRunnable.
	 */
	private boolean sampling = false;
	/**
	 * Holds the reason passed to endVideo2. isAborted treats 722, 723, 725 and 726 as aborted.
	 */
	private int endReason = 709;
	
	public VideoTestTask(AppSettings config, Handler uiHandler, MediaPlayer mediaPlayer)
	{
		long now = SystemStats.getElapsedRealtime();
		this.eventLog = new PlaybackEventLog(SystemStats.getCurrentTimeMillis(), SystemStats.getElapsedRealtime());
		startTime = now;
		loadedTime = startTime;
		lastTime = startTime;
		finished = false;
		stalled = false;
		errorMessage = null;
		this.mainHandler = uiHandler;
		duration = 0;
		prepared = false;
		bufferVec = new Integer[180];
		positionVec = new Integer[180];
		playTimeVec = new Integer[180];
		loadTimeVec = new Integer[180];
		sampleCount = 0;
		bufferPercent = 0;
		this.mediaPlayer = mediaPlayer;
		this.config = config;
		if (this.config.getVideoTimeout() > 0L)
		{
			this.timeoutMs = this.config.getVideoTimeout();
		}
		// This Handler is created on the constructing thread, so that thread needs a Looper; all
		// polling runnables run on it.
		this.timerHandler = new Handler();
		// Chosen once here: on Wi-Fi the device-wide TrafficStats counters are used, and otherwise
		// the per-uid UidTrafficReader.
		useTrafficStats = NetworkHelper.isWifiConnected();
		Logger.logInfo("RO.VideoTestTask", "VideoTestTask constructor");
		
		// Automatic runs play silently; onPrepared sets the volume to 0 when this flag is true.
		muted = config instanceof AutomaticConfig;
	}
	
	public void begin()
	{
		initTime = SystemStats.getCurrentTimeMillis();
		eventLog.logEvent(PlaybackEventLog.PlaybackEvent.OnInit);
		// With the stream loader, VideoInfoFetcher runs on its own thread and is handed
		// mainHandler. Otherwise the configured URL and title are posted directly as message 706.
		if (config.useStreamLoader())
		{
			startLoader(config.getVideoUrl());
		}
		else
		{
			VideoSource b = new VideoSource();
			b.setUrl(config.getVideoUrl());
			b.setTitle(config.getVideoTitle());
			mainHandler.obtainMessage(706, b).sendToTarget();
		}
	}
	
	private void startLoader(String url)
	{
		VideoInfoFetcher loader = new VideoInfoFetcher(mainHandler, url, config);
		new Thread(loader).start();
	}
	
	public boolean start2(VideoSource v, Context c)
	{
		// A null source, or one without a URI, is rejected before any state is reset, and
		// errorMessage is left set for the caller.
		if ((v != null) && (v.getUri() != null))
		{
			videoItem = v;
		}
		else
		{
			errorMessage = "VideoTestTask start failed - stream invalid";
			return false;
		}
		// Measurement and the 722 timeout start before the player is prepared, so the timeout
		// message is already pending if preparation never completes.
		startMeasuring();
		
		mainHandler.sendEmptyMessageDelayed(722, this.timeoutMs);
		
		startTime = SystemStats.getElapsedRealtime();
		loadedTime = startTime;
		lastTime = startTime;
		finished = false;
		stalled = false;
		errorMessage = null;
		duration = 0;
		for (int i = 0; i < 180; i++)
		{
			bufferVec[i] = Integer.valueOf(0);
			positionVec[i] = Integer.valueOf(0);
			playTimeVec[i] = Integer.valueOf(0);
			loadTimeVec[i] = Integer.valueOf(0);
		}
		prepared = false;
		bufferPercent = 0;
		sampleCount = 0;
		// An existing player is reset to the idle state before setDataSource, as MediaPlayer
		// requires. A failure in either branch reports the error and returns false with
		// errorMessage set.
		if (mediaPlayer == null)
		{
			try
			{
				videoUri = v.getUri();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(c, videoUri);
				if (mediaPlayer == null)
				{
					errorMessage = ("MediaPlayer creation failed for url:" + v.getUri());
					return false;
				}
			}
			catch (Exception e1)
			{
				TMCoreMediator.reportError(e1);
				errorMessage = e1.getMessage();
				return false;
			}
		}
		else
		{
			mediaPlayer.reset();
			try
			{
				videoUri = v.getUri();
				mediaPlayer.setDataSource(c, videoUri);
			}
			catch (Exception e1)
			{
				TMCoreMediator.reportError(e1);
				errorMessage = e1.getMessage();
				return false;
			}
		}
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		// prepareAsync returns at once; playback begins in onPrepared.
		mediaPlayer.prepareAsync();
		
		Logger.logInfo("RO.VideoTestTask", "video started");
		return true;
	}
	
	public void cancelTest()
	{
		endVideo2(726);
	}
	
	public void endVideo2(int reason)
	{
		endReason = reason;
		// The ended flag makes this body run only once; later calls only overwrite endReason.
		if (!ended)
		{
			mainHandler.removeMessages(709);
			mainHandler.removeMessages(704);
			prepared = true;
			ended = true;
			if (!finished)
			{
				lastTime = SystemStats.getElapsedRealtime();
				
				// finished is set before the manual onCompletion call, so onCompletion does not
				// post the delayed 709 message. The position read afterwards replaces the duration
				// that onCompletion stored in currentPosition.
				finished = true;
				if (null != mediaPlayer)
				{
					duration = mediaPlayer.getDuration();
					onCompletion(mediaPlayer);
					
					currentPosition = mediaPlayer.getCurrentPosition();
				}
			}
			// The player is released and traffic measurement is stopped, which posts the average
			// throughput as 724, before all timer callbacks are cleared.
			releasePlayer();
			stopMeasuring();
			if (timerHandler != null)
			{
				timerHandler.removeCallbacks(positionRunnable);
				timerHandler.removeCallbacks(activityRunnable);
				timerHandler.removeCallbacks(stallRunnable);
				
				timerHandler.removeCallbacksAndMessages(null);
			}
			endTime = SystemStats.getCurrentTimeMillis();
			if (endReason == 722)
			{
				eventLog.logEvent(PlaybackEventLog.PlaybackEvent.OnTimeOut);
			}
			else if (endReason == 726)
			{
				eventLog.logEvent(PlaybackEventLog.PlaybackEvent.OnCanceled);
			}
			eventLog.setEndTime(endTime);
			
			Logger.logInfo("RO.VideoTestTask", "VideoTestTask endVideo()");
		}
	}
	
	private void recordSample()
	{
		// Only the first 180 samples are stored, but sampleCount keeps counting past that.
		if (sampleCount < 180)
		{
			bufferVec[sampleCount] = Integer.valueOf(bufferPercent);
			if (mediaPlayer != null)
			{
				positionVec[sampleCount] = Integer.valueOf(mediaPlayer.getCurrentPosition());
			}
			else
			{
				positionVec[sampleCount] = Integer.valueOf(0);
			}
			// loadTimeVec holds the time since start2; playTimeVec holds the time since
			// preparation and stays 0 until the player is prepared.
			loadTimeVec[sampleCount] = Integer.valueOf((int)(SystemStats.getElapsedRealtime() - startTime));
			if (prepared)
			{
				playTimeVec[sampleCount] = Integer.valueOf((int)(SystemStats.getElapsedRealtime() - loadedTime));
			}
			else
			{
				playTimeVec[sampleCount] = Integer.valueOf(0);
			}
		}
		sampleCount += 1;
	}
	
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion. Message 723 follows one second later unless the run had already finished.
		eventLog.logEventWithParams(PlaybackEventLog.PlaybackEvent.OnError, new int[] { what, extra });
		
		mainHandler.removeMessages(704);
		if (!finished)
		{
			mainHandler.sendEmptyMessageDelayed(723, 1000L);
		}
		errorMessage = (String.valueOf(what) + "|" + String.valueOf(extra));
		lastTime = SystemStats.getElapsedRealtime();
		if (mp != null)
		{
			duration = mp.getDuration();
			currentPosition = mp.getCurrentPosition();
		}
		// Uses the same stall rule as onCompletion: wall time since preparation minus media
		// duration, flagged when the result is off by at least one second in either direction.
		long stalltime = lastTime - loadedTime - duration;
		finished = true;
		
		stalled = ((stalltime >= 1000L) || (stalltime <= -1000L));
		Logger.logInfo("RO.VideoTestTask", "VideoTestTask onError()");
		return true;
	}
	
	public void onCompletion(MediaPlayer mp)
	{
		this.eventLog.logEvent(PlaybackEventLog.PlaybackEvent.OnCompletion);
		// Pending timeout and end messages are cleared, and 709 is reposted one second later only
		// on the first completion.
		mainHandler.removeMessages(704);
		mainHandler.removeMessages(722);
		mainHandler.removeMessages(723);
		mainHandler.removeMessages(709);
		mainHandler.sendEmptyMessage(715);
		if (!finished)
		{
			mainHandler.sendEmptyMessageDelayed(709, 1000L);
		}
		finished = true;
		lastTime = SystemStats.getElapsedRealtime();
		duration = mp.getDuration();
		currentPosition = duration;
		long laufzeit = lastTime - loadedTime;
		
		Logger.logInfo("RO.VideoTestTask", "CompletionTime[ms]: " + String.valueOf(laufzeit));
		
		Logger.logInfo("RO.VideoTestTask", "VideoTestTask: CompletionTime[ms]: " + String.valueOf(laufzeit));
		
		// Example: prepared at 10,000 ms, completed at 42,500 ms, with a duration of 30,000 ms,
		// gives 32,500 - 30,000 = 2,500, so stalled is true.
		laufzeit -= mp.getDuration();
		if ((laufzeit >= 1000L) || (laufzeit <= -1000L))
		{
			stalled = true;
			Logger.logInfo("RO.VideoTestTask", " videotest with stalls");
		}
		else
		{
			Logger.logInfo("RO.VideoTestTask", " videotest no stalls");
			stalled = false;
		}
	}
	
	public void onPrepared(MediaPlayer mp)
	{
		this.eventLog.logEvent(PlaybackEventLog.PlaybackEvent.OnPrepared);
		
		loadedTime = SystemStats.getElapsedRealtime();
		long timeToLoad = loadedTime - startTime;
		Logger.logInfo("RO.VideoTestTask", "Time to load video[ms]:" + timeToLoad);
		Logger.logInfo("RO.VideoTestTask", "VideoTestTask: Time to load video[ms]:" + timeToLoad);
		
		mainHandler.obtainMessage(700, Long.valueOf(timeToLoad)).sendToTarget();
		
		mainHandler.sendEmptyMessage(712);
		
		mainHandler.removeMessages(709);
		mainHandler.removeMessages(722);
		// start2 clears prepared, so on the first preparation the timeout window restarts from
		// this moment.
		if (!this.prepared)
		{
			mainHandler.sendEmptyMessageDelayed(722, this.timeoutMs);
		}
		this.prepared = true;
		if (muted)
		{
			mediaPlayer.setVolume(0.0F, 0.0F);
		}
		videoDuration = mediaPlayer.getDuration();
		reportVideoSize(mediaPlayer);
		// Buffering updates are subscribed only once the player is prepared, so bufferPercent
		// samples begin here.
		mediaPlayer.setOnBufferingUpdateListener(this);
		
		startPlayback(mediaPlayer);
	}
	
	private void startPlayback(@NonNull MediaPlayer mediaPlayer)
	{
		eventLog.logEvent(PlaybackEventLog.PlaybackEvent.OnVideoStarted);
		
		mediaPlayer.start();
	}
	
	private void reportVideoSize(@NonNull MediaPlayer mediaPlayer)
	{
		// Dimensions are written only for sources built without the stream loader that are not
		// ExternalVideoSource instances.
		if ((config.useStreamLoader()) || ((videoItem instanceof ExternalVideoSource))) {
			return;
		}
		videoItem.getFormat().setDimensions(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
	}
	
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// Lower percentages are ignored, so bufferPercent never decreases. Reaching 100 posts 713
		// and stops traffic measurement, and each accepted update stores a sample.
		if (percent >= bufferPercent)
		{
			bufferPercent = percent;
			if (mainHandler != null)
			{
				mainHandler.obtainMessage(716, Integer.valueOf(percent)).sendToTarget();
				if (percent == 100)
				{
					mainHandler.sendEmptyMessage(713);
					stopMeasuring();
				}
			}
			recordSample();
		}
	}
	
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		this.eventLog.logEventWithParams(PlaybackEventLog.PlaybackEvent.OnInfo, new int[] { what, extra });
		switch (what)
		{
			// 3, 701 and 702 are MediaPlayer's rendering-start, buffering-start and buffering-end
			// codes. Rendering start begins position polling after 100 ms.
			case 3:
				mainHandler.sendEmptyMessage(714);
				timerHandler.postDelayed(positionRunnable, 100L);
				break;
			case 701:
				// playing stays true for the length of a buffering interval. stallStart uses
				// wall-clock time, not elapsed realtime.
				playing = true;
				stallStart = SystemStats.getCurrentTimeMillis();
				countStall();
				timerHandler.postDelayed(stallRunnable, 100);
				break;
			case 702:
				// The final partial interval is added before the flag drops, because
				// updateStallTime does nothing once playing is false.
				updateStallTime();
				timerHandler.removeCallbacks(stallRunnable);
				playing = false;
				break;
		}
		return false;
	}
	
	private void countStall()
	{
		stallCount += 1;
		mainHandler.obtainMessage(721, Integer.valueOf(stallCount)).sendToTarget();
	}
	
	private void updateStallTime()
	{
		if (playing)
		{
			long now = SystemStats.getCurrentTimeMillis();
			// Adds the time since the last update, then moves stallStart forward so each
			// millisecond is counted once.
			stallTime += Math.abs(now - stallStart);
			mainHandler.obtainMessage(720, Long.valueOf(stallTime)).sendToTarget();
			stallStart = now;
		}
	}
	
	public void onSeekComplete(MediaPlayer mp) {}
	
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		// A 0 by 0 size is not logged.
		if ((width == 0) && (height == 0)) {
			return;
		}
		this.eventLog.logEventWithParams(PlaybackEventLog.PlaybackEvent.OnVideoSizeChanged, new int[] { width, height });
	}
	
	public long getLoadTime()
	{
		long loadTime = 0;
		if (loadedTime > startTime)
		{
			loadTime = loadedTime - startTime;
		}
		return loadTime;
	}
	
	public int getPlayTime()
	{
		int playTime = 0;
		// Play time is the wall time from preparation to the end. It is returned only after
		// finished is set and is 0 otherwise.
		if ((lastTime > loadedTime) && (finished))
		{
			playTime = (int)(lastTime - loadedTime);
		}
		return playTime;
	}
	
	public int getStallCount()
	{
		return stallCount;
	}
	
	/**
	 * Returns the total of the buffering intervals measured between onInfo 701 and 702, unlike
	 * getStallTime, which infers stalls from wall time.
	 */
	public int getBufferingTime()
	{
		return (int)stallTime;
	}
	
	public int getStallTime()
	{
		// Wall time since preparation minus the playback position reached; for example, 32,500 ms
		// elapsed at position 30,000 gives 2,500. It is 0 while lastTime is not after loadedTime.
		int stallTime = 0;
		if (lastTime > loadedTime)
		{
			stallTime = (int)(lastTime - loadedTime);
			stallTime -= currentPosition;
		}
		return stallTime;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public long getThroughput()
	{
		return getAverageThroughput();
	}
	
	public long getBytesTotal()
	{
		return this.bytesTotal;
	}
	
	public void setEnvPost(String env_post)
	{
		envPost = env_post;
	}
	
	public void setEnvPre(String env_pre)
	{
		envPre = env_pre;
	}
	
	@Nullable
	public VideoSource getVideoItem()
	{
		return this.videoItem;
	}
	
	private void releasePlayer()
	{
		if (mediaPlayer != null)
		{
			try
			{
				try
				{
					mediaPlayer.stop();
				}
				catch (IllegalStateException e)
				{
					TMCoreMediator.reportError(e);
				}
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnErrorListener(null);
				mediaPlayer.setOnInfoListener(null);
				mediaPlayer.setOnPreparedListener(null);
				mediaPlayer.setOnSeekCompleteListener(null);
				mediaPlayer.setOnVideoSizeChangedListener(null);
				mediaPlayer.setOnBufferingUpdateListener(null);
			}
			catch (IllegalStateException e)
			{
				TMCoreMediator.reportError(e);
			}
		}
	}
	
	private void startMeasuring()
	{
		// Counters start at 0 and are primed with real readings only when networkType is positive.
		baseBytes = (this.lastRxBytes = 0);
		lastSampleTime = SystemStats.getCurrentTimeMillis();
		throughputSamples = new ArrayList();
		
		TMCoreMediator.getInstance().getListenerHub().addDataActivityListener(this);
		
		this.networkType = SystemStats.getCurrentUid();
		if (this.networkType > 0)
		{
			this.lastRxBytes = getRxBytes();
			this.baseBytes = (this.lastRxBytes + getTxBytes());
		}
		// On Wi-Fi the first sample is taken immediately, which also starts the 500 ms
		// activityRunnable.
		if (NetworkHelper.isWifiConnected()) {
			onDataActivityChanged(3);
		}
	}
	
	private void stopMeasuring()
	{
		timerHandler.removeCallbacks(activityRunnable);
		
		TMCoreMediator.getInstance().getListenerHub().removeDataActivityListener(this);
		
		mainHandler.obtainMessage(724, Long.valueOf(this.getThroughput())).sendToTarget();
	}
	
	private long getRxBytes()
	{
		if (useTrafficStats) {
			return TrafficStats.getTotalRxBytes();
		}
		return UidTrafficReader.getRxBytes(this.networkType, SystemStats.getCurrentTimeMillis());
	}
	
	private long getTxBytes()
	{
		if (useTrafficStats) {
			return TrafficStats.getTotalTxBytes();
		}
		return UidTrafficReader.getTxBytes(this.networkType, SystemStats.getCurrentTimeMillis());
	}
	
	@Override
	public void onDataActivityChanged(int dir)
	{
		Logger.logInfo(TAG, "dir:" + dir);
		if (this.networkType > 0)
		{
			long now_bytes = getRxBytes();
			// bytesTotal counts RX plus TX since measurement start and is posted as message 719.
			this.bytesTotal = (now_bytes + getTxBytes() - baseBytes);
			Logger.logInfo(TAG, "bytes: " + this.bytesTotal);
			this.mainHandler.obtainMessage(719, Long.valueOf(this.bytesTotal)).sendToTarget();
			
			long now_time = SystemStats.getCurrentTimeMillis();
			// whole seconds since the last sample
			float diff = Math.abs(now_time - this.lastSampleTime) / 1000L;
			// Example: 250,000 new RX bytes after 2,500 ms gives diff 2 and 250,000 × 8 / 2 =
			// 1,000,000. Under one second, diff is 0: a nonzero byte delta divided by it gives
			// infinity, which casts to Long.MAX_VALUE, and 0/0 gives NaN, which casts to 0.
			long throughput = (long)(Math.abs(now_bytes - this.lastRxBytes) * 8L / diff);
			// Both edge values fail this range check, so no sample is stored. Only accepted
			// samples advance lastSampleTime and lastRxBytes, so a rejected call waits for a later
			// one.
			if ((throughput > 0L) && (throughput < Long.MAX_VALUE))
			{
				if (this.throughputSamples != null)
				{
					this.throughputSamples.add(Long.valueOf(throughput));
				}
				Logger.logInfo(TAG, "bytes/ms: " + throughput);
				
				this.mainHandler.obtainMessage(718, Long.valueOf(throughput)).sendToTarget();
				this.lastSampleTime = now_time;
				this.lastRxBytes = now_bytes;
			}
			if (!sampling)
			{
				sampling = true;
				timerHandler.postDelayed(activityRunnable, 100);
			}
		}
	}
	
	private long getAverageThroughput()
	{
		double result = 0.0D;
		if ((this.throughputSamples != null) && (!this.throughputSamples.isEmpty()))
		{
			long sum = 0L;
			for (Long val : this.throughputSamples)
			{
				sum += val;
			}
			// Returns the plain mean of the accepted samples, truncated to long; for example, 800
			// and 1,300 give 1,050. No samples gives 0.
			result = 1.0D * sum / this.throughputSamples.size();
		}
		return (long)result;
	}
	
	private int getConfigResult()
	{
		return config.getConfigResult();
	}
	
	private boolean isAborted()
	{
		// 726 comes from cancelTest. 709, the initial value, and any other reason count as not
		// aborted.
		return (endReason == 722) || (endReason == 723) || (endReason == 725) || (endReason == 726);
	}
	
	@Override
	public void writeTo(JsonObject json)
	{
		JsonObject rootNode = new JsonObject();
		rootNode.put("v", 7L);
		rootNode.put("burl", config.getVideoUrl());
		
		VideoSource v = getVideoItem();
		if (v != null) {
			v.writeTo(rootNode);
		}
		// dt and dtE are the wall-clock times from begin() and endVideo2. ST is the inferred stall
		// time and STBuff the measured buffering total.
		rootNode.putEncodedLong("dt", initTime)
				//endTime
				.putEncodedLong("dtE", endTime)
				//"cfgres" - configurationResult
				.put("cfgres", getConfigResult())
				
				//"can" - canceledBool
				.put("can", isAborted())
				
				//"LE" - Length
				.put("LE", duration)
				
				//"LT" - Loadtime
				.put("LT", getLoadTime())
				
				//"PT" - playTime
				.put("PT", getPlayTime())
				
				//"POT" - positionTime
				.put("POT", currentPosition)
				
				//"ST" - stallTime
				.put("ST", getStallTime())
				
				//"STBuff" - stallTime
				.put("STBuff", stallTime)
				
				//"STCnt" - stallCnt
				.put("STCnt", stallCount)
				
				//"er" - error reason
				.put("er", errorMessage);
		
		if ((bufferVec != null) && (positionVec != null) && (playTimeVec != null) && (loadTimeVec != null))
		{
			// All 180 slots are joined with "|", including the unused zero slots once start2 has
			// filled them.
			rootNode.putJoined("BUF_VEC", "|", Arrays.asList(bufferVec));
			rootNode.putJoined("POT_VEC", "|", Arrays.asList(positionVec));
			rootNode.putJoined("PT_VEC", "|", Arrays.asList(playTimeVec));
			rootNode.putJoined("T_VEC", "|", Arrays.asList(loadTimeVec));
		}
		rootNode.put("envPre", envPre);
		rootNode.put("envPost", envPost);
		if (eventLog != null) {
			// The playback event log collected since construction is embedded as a single string.
			rootNode.put("VideoTs", eventLog.toLogString());
		}
		json.put("Video", rootNode);
	}
}
