/*
 * Decodes fixed-length ECG packets from a ring buffer that another writer fills, on a thread of
 * its own. The writer reports its absolute write offset through updatePosition; run() polls it
 * every 10 ms and hands each newly written span to dataReceived. dataReceived finds each packet by
 * a two-byte marker and protocol bytes, then decodes its number, flags, RR values and ECG samples
 * and fills gaps with placeholder packets. It queues encoded blocks for the file saver, sends live
 * RR data, and pushes BPM, graph, time and progress updates through the callbacks. Reading stops
 * on abort(), when packet numbers pass totalPacketsCount, when the session countdown passes zero,
 * or when the write position reaches realDataLength.
 */
package com.lorvidex.neurozoid.task;

import android.os.Bundle;

import com.lorvidex.neurozoid.activity.SettingsMain;
import com.lorvidex.neurozoid.backend.EcgDataEntity;
import com.lorvidex.neurozoid.backend.LiveSessionMessageHandler;
import com.lorvidex.neurozoid.callback.SessionDataReaderCallback;
import com.lorvidex.neurozoid.callback.SessionTaskCallback;
import com.lorvidex.neurozoid.data.EcgPacket;
import com.lorvidex.neurozoid.data.live.LiveData;
import com.lorvidex.neurozoid.exception.SessionCancelledException;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.util.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionDataReaderThread extends Thread {

	/**
	 * Ring buffer shared with the writer. Offsets used in this class are absolute stream offsets,
	 * mapped into this array modulo data.length.
	 */
	private byte[] data = null;
	/**
	 * Bytes per packet. Layout read below: bytes 0-1 marker 0xCF 0xCF, 2-3 protocol, 4-6 packet
	 * number (24-bit little-endian), 7 flag byte, ECG samples as 16-bit little-endian values from
	 * byte 8, RR interval at 58-59, RR absolute at 60-63.
	 */
	private int packetLength = 0;
	/**
	 * When above 0, the first packet whose number exceeds this ends the session. 0 means no packet
	 * limit.
	 */
	private int totalPacketsCount = 0;
	/**
	 * Highest packet number handled so far. Packets whose number is not above it are skipped, so a
	 * packet numbered 0 is never handled. Also used to find gaps in the numbering.
	 */
	private int lastPacketNumber = 0;
	/**
	 * Packets emitted so far, gap fillers included. Drives the stream-time value `now` used for
	 * graph, time and progress timing.
	 */
	private int sessionPacketsCount = 0;
	/**
	 * Expected third and fourth packet bytes after the marker, checked together with protocolHi
	 * unless in simulator mode.
	 */
	private int protocolLow = 0;
	private int protocolHi = 0;
	/**
	 * Divisor in the stream-time formula, so it must not be 0. A zero throws ArithmeticException,
	 * which run() logs before ending the thread.
	 */
	private int deviceFrameRate = 0;
	/**
	 * Compared with SettingsMain.DATA_RR_INTERVALS. In that mode no packets are kept for the graph
	 * and no graph updates are sent. Also passed to the packet encoder.
	 */
	private int dataSettings = 0;
	/**
	 * Session length in minutes (tmLength = sessionTime * 60 * 1000 ms). With 0 the time counts up
	 * without limit; above 0 it counts down and ends the session at zero.
	 */
	private int sessionTime = 0;
	/**
	 * Offset added to each valid RR absolute value. Set only from the reader callback in
	 * setReaderCallback.
	 */
	private int rrAbsCorrection = 0;
	/**
	 * When non-zero, run() stops once the write position reaches this. With 0 it runs until
	 * aborted.
	 */
	private int realDataLength = 0;
    
	/**
	 * Absolute count of bytes written by the writer. Read and written only through synchronized
	 * accessors, so both threads see a consistent value.
	 */
	private int position = 0;
	
	/**
	 * Wall-clock start of the session. Its difference to the current time is sent as the second
	 * value of each time update.
	 */
	private Date tmStart = new Date();

	/**
	 * Stream time in ms of the last graph push, compared against `now` to space pushes at least
	 * 100 ms apart.
	 */
	private long lastGraphUpdate = 0;
	/**
	 * Stream time in ms of the last time and progress update, used to space them 500 ms apart.
	 */
	private long lastTimeUpdate = 0;
	/**
	 * When true, the protocol bytes after the marker are not checked.
	 */
	private boolean isSimulatorMode = false;

	/**
	 * Packets gathered since the last graph push. Emptied at each push interval.
	 */
	private List<EcgPacket> lastGraphPackets = new ArrayList<EcgPacket>(); 

	private SessionDataReaderCallback readerCallback = null;
	private SessionTaskCallback sessionCallback = null;
	private LiveSessionMessageHandler liveSessionMessageHandler = null;
	private DataFileSaverTask dataFileSaverTask = null;
	
	/**
	 * Set by abort() and checked at the start of each pass of the run() loop, which then ends
	 * through SessionCancelledException.
	 */
	private boolean isAborted = false;
	/**
	 * True while a span is being decoded and false while the loop waits, so other threads can tell
	 * whether the reader is idle.
	 */
	private boolean isDataProcessing = false;
	
	/**
	 * Only stores the session parameters. The callbacks, saver task and simulator flag are set
	 * through setters.
	 */
	public SessionDataReaderThread(byte[] data, int packetLength, int deviceFrameRate, int dataSettings, int sessionTime, Date tmStart, int protocolLow, int protocolHi, int totalPacketsCount, int realDataLength) {
		super();
		this.data = data;
		this.packetLength = packetLength;
		this.deviceFrameRate = deviceFrameRate;
		this.dataSettings = dataSettings;
		this.sessionTime = sessionTime;
		this.tmStart = tmStart;
		this.protocolLow = protocolLow;
		this.protocolHi = protocolHi;
		this.totalPacketsCount = totalPacketsCount;
		this.realDataLength = realDataLength;
		this.lastGraphPackets = new ArrayList<EcgPacket>();
	}
	
	public void setDataFileSaverTask(DataFileSaverTask dataFileSaverTask) {
		this.dataFileSaverTask = dataFileSaverTask;
	}
	
	public void setLiveSessionMessageHandler(LiveSessionMessageHandler liveSessionMessageHandler) {
		this.liveSessionMessageHandler = liveSessionMessageHandler;
	}
	
	public void setReaderCallback(SessionDataReaderCallback readerCallback) {
		this.readerCallback = readerCallback;
		// The correction is read only here, when the callback is set. If the callback reports that
		// no correction is needed, the previous value stays in place.
		if (this.readerCallback != null && this.readerCallback.isNeedRrAbsoluteCorrection() == true) {
			this.rrAbsCorrection = this.readerCallback.getRrAbsoluteCorrection();
		}
	}

	public void setSessionCallback(SessionTaskCallback sessionCallback) {
		this.sessionCallback = sessionCallback;
	}
	
	public void setSimulatorMode(boolean isSimulatorMode) {
		this.isSimulatorMode = isSimulatorMode;
	}

	public boolean isAborted() {
		return isAborted;
	}
	
	public void abort() {
		isAborted = true;
	}
	
	/**
	 * Lets other threads check whether a span is being decoded right now.
	 */
	public synchronized boolean isDataProcessing() {
		return isDataProcessing;
	}
	
	public synchronized void setDataProcessing(boolean isDataProcessing) {
		this.isDataProcessing = isDataProcessing;
	}

	/**
	 * Includes placeholder packets created for missing numbers.
	 */
	public synchronized int getSessionPacketsCount() {
		return sessionPacketsCount;
	}
	
	/**
	 * Called by the writer with the absolute number of bytes written. A value not above the last
	 * one read is treated as no new data.
	 */
	public synchronized void updatePosition(int position) {
		this.position = position;
	}
	
	private synchronized int getPosition() {
		return this.position;
	}
	
	@Override
	public void run() {
		Logger.log("Start");
		Thread.currentThread().setName("DataReadThread");
		try {
			// Absolute offset of the first byte not yet handed to dataReceived.
			int dataIndex = 0;
			int writePosition = 0;
			int dataCnt = 0; 
            // Packet scanning restarts from offset 0 for this run.
            dataShift = 0;
            
            //processing data
            while (writePosition < realDataLength || realDataLength == 0)  {
            	
            	// Checked once per pass, so an abort takes effect after the current span or within
            	// one 10 ms sleep.
            	if (isAborted() == true) {
            		throw new SessionCancelledException();
            	}
            	
            	// Takes a snapshot of the writer's offset. Example: dataIndex 128 and position 320
            	// give dataCnt 192, dataReceived(128, 192) runs, and dataIndex becomes 320.
            	writePosition = getPosition();
            	dataCnt = writePosition - dataIndex;
            	
                if (dataCnt > 0) {
                    setDataProcessing(true); 
                    dataReceived(dataIndex, dataCnt);
                    dataIndex = writePosition;
                }
                else {
                	// No new bytes, so mark the reader idle and poll again after 10 ms.
                	setDataProcessing(false); 
                	Thread.sleep(10);
                }
            }
        
		}
		catch (Exception e) {
			// SessionCancelledException is the normal stop caused by abort(). Any other exception
			// is logged and also ends the thread.
			if (SessionCancelledException.class.isInstance(e) == true) {
				Logger.log("End of Session.");
			}
			else {
				Logger.log(e);
			}
		}
		finally {
			// Marks the reader idle on every exit path, so waiters do not see it as still busy.
			setDataProcessing(false); 
			Logger.log("Stop");
		}
	}

	/**
	 * Absolute offset where the next scan starts. After a decoded or skipped packet it points just
	 * past that packet, so an incomplete packet at the end of one span is scanned again once more
	 * bytes arrive.
	 */
	private int dataShift = 0;
    
    /**
     * Scans byte by byte from dataShift (not from idx) up to idx + cnt, testing only positions
     * where a whole packet is available. Example with packetLength 64 and bufEnd 150: packets at 0
     * and 64 are decoded, dataShift becomes 128, and since 128 + 64 > 150 the rest waits for the
     * next call.
     */
    private void dataReceived(int idx, int cnt) {
    	Logger.logd("dataIndex: " + idx + ", cnt: " + cnt);
    	
    	// Scratch copy for packets that wrap past the end of the ring, reused for each wrapped
    	// packet in this call.
    	byte[] tmpData = new byte[packetLength];
    	
        int bufEnd = idx + cnt;
        
        int anotherPacketIndex, packetNum, buf_idx, buf_idx1, num, rrInt, rrAbs, packetFlag, flag, tm;
        
        EcgPacket packet;
        boolean isRRinterval, isEcgWeak, isRRerror;
        int batteryLevel, bpm, tmLength;
        long tmpIdx, tm2, now, dt;
        byte[] buffer;
        
        if (cnt > 0) {
            for (int i = dataShift; i < bufEnd; i++) {
            	
                // A packet is tested only when all packetLength bytes from offset i are already
                // written.
                if (bufEnd >= (i + packetLength)) {//if possible to process full packet
    
                	// Maps the absolute offset into the ring. Example: with data.length 1000,
                	// offset 2010 maps to 10.
                	buf_idx = i < data.length ? i : i % data.length;
                	
                	// The packet lies in one piece, so it is read in place without copying.
                	if ((data.length - buf_idx) >= packetLength) {
                		buffer = data; 
                		buf_idx1 = buf_idx;
                	}
                	else {
                		// packet wraps around the end of the ring buffer, copy it into a temporary buffer
                		buffer = tmpData;
                		// Example: with data.length 1000, buf_idx 980 and packetLength 64, bytes
                		// 980..999 are copied and then 0..43.
                		buf_idx1 = 0;
                		int idx2 = buf_idx;
    					for (int idx1 = 0; idx1 < packetLength; idx1++) {
    						idx2 = idx2 < data.length ? idx2 : idx2 % data.length;
    						buffer[idx1] = data[idx2];
    						idx2++;
    					}
                	}

                    // Both marker bytes must match before any other header byte is read.
                    if (buffer[buf_idx1] == (byte) 0xCF && buffer[buf_idx1 + 1] == (byte) 0xCF) { //packet start found
                        if (isSimulatorMode == true || (buffer[buf_idx1 + 2] == protocolLow && buffer[buf_idx1 + 3] == protocolHi)) { //protocol found
                        	Logger.logd(" -- Packet start detected, position - " + i + ", processing...");
                            
                            //check, if packet doesn't contain another packet at start
                        	anotherPacketIndex = -1;
                            // Looks for another marker plus protocol after the header start. The k
                            // + 3 bound keeps the four-byte check inside the array.
                            for (int k = buf_idx1 + 4; k < (buf_idx1 + packetLength) && k + 3 < buffer.length; k++) {
                            	if (buffer[k] == (byte) 0xCF && buffer[k + 1] == (byte) 0xCF
                            			&& (isSimulatorMode == true || (buffer[k + 2] == protocolLow && buffer[k + 3] == protocolHi))) {
                            		anotherPacketIndex = k;
                            		break;
                            	}
                            }
                            
                            packetNum = 0;
                            // The number bytes 4-6 are read only when no second marker starts
                            // before byte 7, so they cannot belong to another packet. Example:
                            // bytes 0x10, 0x02, 0x00 give 16 + 2 * 256 = 528.
                            if (anotherPacketIndex == -1 || anotherPacketIndex >= (buf_idx1 + 7)) {
                                // packet number
                            	num = buffer[buf_idx1 + 4] & 0xFF;
                            	num += (buffer[buf_idx1 + 5] & 0xFF) * 256;
                            	num += (buffer[buf_idx1 + 6] & 0xFF) * 256 * 256;
                                packetNum = num;

                                Logger.logd("Packet number: " + packetNum);
                            }
                            
                        	// A second marker always lies at least four bytes after the start, so
                        	// finding one means a truncated packet. The jump makes the loop's i++
                        	// land on that marker. Example: a marker at +20 gives i += 19, so the
                        	// next pass starts at offset i + 20.
                        	if (anotherPacketIndex > buf_idx1) { //this is not full packet, another packet start detected inside, skipping to next packet 
                        		Logger.logd(" !!!!! Another packet start detected, position - " + anotherPacketIndex + ", processing...");
                        		i += anotherPacketIndex - buf_idx1 - 1;
                        	}
                        	else {
                        		// The first packet past the limit ends the session. That packet is
                        		// not stored, and run() stops on its next abort check.
                        		if (totalPacketsCount > 0 && packetNum > totalPacketsCount) {
                                    Logger.logd("Max packet number reached: " + packetNum + ", abort processing...");
                                    abort();

                                    // notify reader callback that reading finished
                                    if (readerCallback != null) {
                                    	readerCallback.setFinished();
                                    }
                                    
                                    return;
                        		}
                                    
                                // Repeats and older packets go to the else branch, which only
                                // skips them.
                                if (packetNum > lastPacketNumber) {// do not process same packet twice
                                	
                                    //flag
                                	packetFlag = buffer[buf_idx1 + 7] & 0xFF;
                                	
                                	isRRinterval = (packetFlag & EcgPacket.PACKET_FLAG_RR) != 0;
                                	isEcgWeak = (packetFlag & EcgPacket.PACKET_FLAG_ECG_WEAK) != 0;
                                	isRRerror = (packetFlag & EcgPacket.PACKET_FLAG_RR_ERROR) != 0;
                                	// The battery bits are scaled down by 64. A result of 0 is
                                	// reported as low battery.
                                	batteryLevel = (packetFlag & EcgPacket.PACKET_FLAG_BATTERY_LEVEL) / 64;
                                	Logger.logd(String.format("Flag: %d, isRR: %s, isEcgWeak: %s, isRRerror: %s, batteryLevel: %d", packetFlag, isRRinterval, isEcgWeak, isRRerror, batteryLevel));
                                	
                                    if (sessionCallback != null) {
                                        // Sent for every packet it applies to. Low battery takes
                                        // precedence, so a weak-signal message is not sent in the
                                        // same packet.
                                        if (batteryLevel == 0) {
                                        	sessionCallback.sendMessageToClients(SessionService.MSG_SESSION_BATTERY_LOW, 0, 0);
                                        } 
                                        else {
                                            if (isEcgWeak) {
                                            	sessionCallback.sendMessageToClients(SessionService.MSG_SESSION_SIGNAL_WEAK, 0, 0);
                                            }
                                        }
                                    }
                                    
                                    rrInt = 0;
                                    rrAbs = 0;
                                    
                                    if (isRRinterval && !isRRerror) {
                                    	// The short cast makes this signed 16-bit, so values from
                                    	// 0x8000 upward turn negative. Example: bytes 0x20, 0x03
                                    	// give 800 ms.
                                    	rrInt = (short) ((buffer[buf_idx1 + 58] & 0xFF) + (buffer[buf_idx1 + 59] & 0xFF) * 256);
                                    	// Unsigned bytes assembled into a 32-bit int, which is
                                    	// negative when the top bit is set.
                                    	rrAbs = (buffer[buf_idx1 + 60] & 0xFF) + (buffer[buf_idx1 + 61] & 0xFF) * 256 + (buffer[buf_idx1 + 62] & 0xFF) * 256 * 256 + (buffer[buf_idx1 + 63] & 0xFF) * 256 * 256 * 256;

                                        // Negative values are only logged here. They then fail the
                                        // > 0 checks below, so they give no BPM and are not stored
                                        // on the packet.
                                        if (rrInt < 0 || rrAbs < 0){ //negative RR value
                                        	Logger.logd(" !!!!! Negative RR value detected, skipping, Int - " + rrInt + ", Abs - " + rrAbs);
                                        }

                                        // tmpIdx is used only in the log line below.
                                        tmpIdx = sessionPacketsCount * EcgPacket.PACKET_ECG_SAMPLES_COUNT;
                                        Logger.logd(String.format("RR peak detected, Interval - %dms, Absolute - %dms, dataIdx - %d, nowIdx - %d", rrInt, rrAbs, i, tmpIdx));
                                        if (rrInt > 0 && rrAbs > 0) {
                                        	// Beats per minute from the interval. Example: 60000 /
                                        	// 800 = 75.
                                        	bpm = 60000 / rrInt;
                                        	if (sessionCallback != null) {
                                        		sessionCallback.sendMessageToClients(SessionService.MSG_SESSION_UPDATE_BPM, bpm, -1);
                                        	}
                                        }
                                        
                                        // Applied after the positivity check, so the stored and
                                        // sent absolute value includes the correction.
                                        if (rrAbsCorrection != 0) {
                                        	rrAbs += rrAbsCorrection;
                                        }
                                        
                                    }
                                    // Decodes each ECG sample as a signed 16-bit little-endian
                                    // value, two bytes apart, starting at byte 8.
                                    int[] ecgData = new int[EcgPacket.PACKET_ECG_SAMPLES_COUNT];
                                    //ECG data
                                    for (int k = 0, l = buf_idx1 + 8; k < EcgPacket.PACKET_ECG_SAMPLES_COUNT; k++, l += 2) {
                                    	ecgData[k] = (short) ((buffer[l] & 0xFF) + (buffer[l + 1] & 0xFF) * 256);
                                    }

                                    //check packet missing
                                    if (lastPacketNumber > 0 && packetNum - lastPacketNumber > 1) {
                                    	Logger.logd(String.format(" ++++ PACKET MISSING DETECTED. Last PacketNumber: %d, Current PacketNumber: %d", lastPacketNumber, packetNum));
                                    	int[] missingEcgData = new int[EcgPacket.PACKET_ECG_SAMPLES_COUNT];
                                    	for (int k = 0; k < EcgPacket.PACKET_ECG_SAMPLES_COUNT; k++) missingEcgData[k] = 0;
                                    	for (int k = lastPacketNumber + 1; k < packetNum; k++) {
                                    		EcgPacket missingPacket = new EcgPacket();
                                    		missingPacket.setFlag((byte) EcgPacket.FLAG_PACKET_MISSING);
                                    		missingPacket.setPacketNumber(k);
                                    		missingPacket.setEcgData(missingEcgData);

                                    		if (dataSettings != SettingsMain.DATA_RR_INTERVALS) {
                                    			lastGraphPackets.add(missingPacket);
                                    		}
                                    		sessionPacketsCount++;
                                    		
                                			// Encodes the placeholder. Only the bytes up to the
                                			// buffer's position are copied into bufSend.
                                			ByteBuffer bb = EcgDataEntity.convertPacketToCPlus(missingPacket, dataSettings);
                                			byte[] bufPacket = ((ByteBuffer) ((Buffer) bb).limit(bb.position())).array();
                                			byte[] bufSend = new byte[bb.position()];
                                			for (int m = 0; m < bufSend.length; m++) {
                                				bufSend[m] = bufPacket[m];
                                			}
                                			if (dataFileSaverTask != null) {
                                    			dataFileSaverTask.addCPlusBlockToQueue(0, 0, bufSend);
                                    		}
                                    	}
                                    }
                                    
                                    packet = new EcgPacket();
                                    
                                    // Maps the flag-byte bits to the EcgPacket flag constants used
                                    // for storage.
                                    flag = ((isRRerror == true ? 1 : 0) * EcgPacket.FLAG_RR_ERROR) + ((isRRinterval == true ? 1 : 0) * EcgPacket.FLAG_RR) + ((isEcgWeak == true ? 1 : 0) * EcgPacket.FLAG_ECG_WEAK);

                                    packet.setFlag((byte) flag);
                                    packet.setPacketNumber(packetNum);
                                    packet.setEcgData(ecgData);

                                    // RR values are attached only when the RR bit is set, no RR
                                    // error is flagged, and both values are positive.
                                    if (isRRinterval && !isRRerror && rrInt > 0 && rrAbs > 0) {
                                    	packet.setRrInterval(rrInt);
                                    	packet.setRrAbsolute(rrAbs);
                                    }

                                    //check event tags
                                    int eventIndex;
                                    
                                    // Without a reader callback the session counts as not live.
                                    boolean isLiveSession = readerCallback != null ? readerCallback.isLiveSession() : false;
                                    // In live sessions events attach only to RR packets. At most
                                    // one pending event is used per packet. Any event whose index
                                    // is before this packet's end offset tags it. Example: event
                                    // 500 and packet at 448 of length 64 give 500 < 512, so the
                                    // packet is tagged.
                                    if (readerCallback != null && (isLiveSession == false || isRRinterval == true)) {
                                    	if (readerCallback.getEventsCount() > 0) {
                                    		eventIndex = readerCallback.getTopEventIndex();
                                    		if (eventIndex < (i + packetLength)) {
                                				packet.setEvent(true);
                                				readerCallback.removeTopEventIndex();
                                    		}
                                    	}
                                    }
                                    
                                    // In RR-only mode packets are counted but never kept for the
                                    // graph.
                                    if (dataSettings != SettingsMain.DATA_RR_INTERVALS) {
                                    	lastGraphPackets.add(packet); 
                                    }
                                    sessionPacketsCount++;

                                    //save to file and send live data
                                    if (isLiveSession == true || dataFileSaverTask != null) {
                                    	
                                    	// Encodes the packet once for both the file queue and the
                                    	// live send.
                                    	ByteBuffer bb = EcgDataEntity.convertPacketToCPlus(packet, dataSettings);
                                    	buffer = bb.array();
                                    	byte[] bufSend = new byte[bb.position()];
                                    	for (int m = 0; m < bufSend.length; m++) {
                                    		bufSend[m] = buffer[m];
                                    	}
                                    	
                                    	if (dataFileSaverTask != null) {
                                    		dataFileSaverTask.addCPlusBlockToQueue(0, 0, bufSend);
                                    	}

                                    	// Live data goes out only for packets with a valid RR
                                    	// peak. The file copy queued above keeps its ECG data.
                                    	if (isLiveSession == true && isRRinterval == true && !isRRerror) {
                                    		// we have RR peak - send data
                                			if (dataSettings != SettingsMain.DATA_RR_INTERVALS) {
                                    			// re-convert with data settings 1 and flag 0x10
                                    			packet.setFlag((byte) (packet.getFlag() | EcgPacket.FLAG_NO_ECG));
                                    			// In ECG modes the live payload is re-encoded in the
                                    			// RR-intervals format with the no-ECG flag added, so
                                    			// only RR data is sent.
                                    			ByteBuffer bb1 = EcgDataEntity.convertPacketToCPlus(packet, SettingsMain.DATA_RR_INTERVALS);
                                    			buffer = bb1.array();
                                    			bufSend = new byte[bb1.position()];
                                    			for (int m = 0; m < bufSend.length; m++) {
                                    				bufSend[m] = buffer[m];
                                    			}
                                			}
                                    		// send data
                                    		Logger.logd(String.format("socketClient.sendData { packetNumber: %d, rrAbs: %d, isEvent: %b }", packet.getPacketNumber(), packet.getRrAbsolute(), packet.isEvent()));
                                    		if (readerCallback != null) {
                                    			readerCallback.sendLiveData(bufSend);
                                    		}
                                    		if (liveSessionMessageHandler != null){
                                    			liveSessionMessageHandler.addLiveDataCache(rrAbs);
                                    		}
                                    	}
                                    }

                                    //update graph & progress
                                    now = sessionPacketsCount * 25L * 1000L / deviceFrameRate;
                                    
                                    dt = now - lastGraphUpdate; 
                                    // Graph pushes are spaced by more than 100 ms of stream time.
                                    // They happen only outside live sessions and outside RR-only
                                    // mode.
                                    if (isLiveSession == false && dataSettings != SettingsMain.DATA_RR_INTERVALS && dt > 100) {
                                		if (sessionCallback != null && lastGraphPackets.size() > 0) {
                                    		// Flattens the gathered packets into one LiveData per
                                    		// sample. Only the first sample of each packet carries
                                    		// its event flag.
                                    		ArrayList<LiveData> tmpList = new ArrayList<LiveData>();
                                    		for (int m = 0; m < lastGraphPackets.size(); m++) {
                                    			EcgPacket tmpPacket = lastGraphPackets.get(m);
                                    			int[] tmpEcgData = tmpPacket.getEcgData();
                                    			int counter = 0;
                                    			for (int value : tmpEcgData) {
                                    				LiveData ld = new LiveData(0, value, 0, false);
                                    				if (counter == 0) {
                                    					ld.setEvent(tmpPacket.isEvent());
                                    				}
                                    				counter++;
                                    				tmpList.add(ld);
                                    			}
                                    		}
                                    		
                                    		Bundle bundle = new Bundle();
                                    		bundle.putParcelableArrayList("nz_data", tmpList);
                                    		sessionCallback.sendMessageToClients(SessionService.MSG_SESSION_UPDATE_GRAPH, 0, bundle);
                                    		
                                    		lastGraphUpdate = now;
                                    	}
                                    	// The timestamp and the list are reset even when nothing
                                    	// could be sent, so packets do not pile up without a
                                    	// callback.
                                    	lastGraphUpdate = now;
                                    	lastGraphPackets.clear();
                                    }
                                    
                                    // Runs once per 500 ms of stream time, not of wall-clock time.
                                    if (now - lastTimeUpdate > 500) {//update progress & time, 0.5 sec interval
                                    	// Example: sessionTime 5 gives tmLength 300000. At now
                                    	// 120000 the remaining tm is 180000.
                                    	tmLength = sessionTime * 60 * 1000;
                                        if (sessionTime > 0) {
                                        	tm = (int) (tmLength - now);
                                        } else {
                                            tm = (int) now;
                                        }
                                            
                                        // Once the countdown passes zero the session's time is
                                        // over: it ends as at the last packet number.
                                        if (tm < 0) {
                                        	// This return skips the lastPacketNumber and dataShift
                                        	// updates for the packet just stored.
                                        	abort();
                                        	if (readerCallback != null) {
                                        		readerCallback.setFinished();
                                        	}
                                        	return;
                                        }
                                            
                                        // Wall-clock ms since the session start, sent next to the
                                        // stream-derived time.
                                        tm2 = new Date().getTime() - tmStart.getTime();
                                        Logger.log(String.valueOf(now));
                                        if (sessionCallback != null) {
                                        	sessionCallback.sendMessageToClients(SessionService.MSG_SESSION_UPDATE_TIME, tm, (int)tm2);
                                        }
                                        Logger.log(String.valueOf(now));
                                        if (readerCallback != null) {
                                        	if (sessionTime > 0) {
                                        		// Percent of the session done. Example: tm 180000 of
                                        		// 300000 gives 100 - 60 = 40.
                                        		readerCallback.notifyUpdateProgress(100, 100 - tm * 100 / tmLength, false);
                                        	}
                                        	else {
                                        		// With no session length, progress is reported as
                                        		// indeterminate.
                                        		readerCallback.notifyUpdateProgress(0, 0, true);
                                        	}
                                        	readerCallback.notifyUpdateTimeLabel(tm, sessionTime == 0);
                                        	readerCallback.notifyShow();
                                        }
                                        
                                        lastTimeUpdate = now;
                                    }
                                    
                                    // Recorded only for packets that were fully handled, so
                                    // duplicate checks and gap detection use it.
                                    lastPacketNumber = packetNum;
                                    
                                    // Moves to the packet's last byte so the loop's i++ lands on
                                    // the next packet start. dataShift keeps that start for the
                                    // next call.
                                    i += packetLength > 0 ? (packetLength - 1) : 63;
                                    dataShift = i + 1;
								}
                                else { //packet already processed, found older
									Logger.logd(" !!!!! Packet was already processed !!!!! moving forward for next packet");
									// Skips the whole old packet the same way, without decoding
									// it.
									i += packetLength > 0 ? (packetLength - 1) : 63;
									dataShift = i + 1;
								}
							}
                        }
                    }
                }
            }
        }
    }

}
