/*
 * Turns live session messages from a server connection into messages for the session's clients and
 * calls on a reader callback. onMessage reads the command_type field and branches on it. For
 * liveDataMulti frames, a non-reader first fills gaps against a queue of expected packet numbers.
 * The frame is then kept in a bounded per-subject history and relayed by sendLiveData. liveClose
 * is forwarded to the reader callback, and add/remove-subject text results become client messages
 * through ProcessSubjectAddRemove. History access is synchronized on this, while the packet-number
 * queue is not, and history is only kept or replayed after setLiveDataHistorySize is given a value
 * above zero.
 */
package com.lorvidex.neurozoid.backend;

import android.os.Bundle;

import com.lorvidex.neurozoid.callback.LiveHandlerCallback;
import com.lorvidex.neurozoid.callback.SessionDataReaderCallback;
import com.lorvidex.neurozoid.callback.SessionTaskCallback;
import com.lorvidex.neurozoid.data.live.LiveClose;
import com.lorvidex.neurozoid.data.live.LiveData;
import com.lorvidex.neurozoid.data.live.LiveDataMulti;
import com.lorvidex.neurozoid.data.live.TextMessageResult;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.util.Logger;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveSessionMessageHandler implements LiveHandlerCallback {

    /**
     * In reader mode, gap filling is skipped, and heart rate and live time are sent to clients.
     */
    private boolean isReader;
    private SessionTaskCallback callback = null;
    private SessionDataReaderCallback readerCallback = null;
    /**
     * FIFO of packet numbers that are expected from the server, consumed from the head by
     * processLiveDataCache.
     */
    private Queue<Integer> liveDataCache;
    /**
     * Per subject id, the most recent first entries of incoming frames, oldest at the head.
     */
    private HashMap<Integer, Queue<LiveData>> liveDataHistory;
    /**
     * Zero, the initial value, turns off both recording and replay of history.
     */
    private int liveDataHistorySize;

    public LiveSessionMessageHandler (
            boolean isReader, SessionTaskCallback callback, SessionDataReaderCallback readerCallback) {
        liveDataCache = new LinkedList<>();
        liveDataHistory = new HashMap<>();
        liveDataHistorySize = 0;
        this.isReader = isReader;
        this.callback = callback;
        this.readerCallback = readerCallback;
    }

    /**
     * Applies to later frames only; each new frame removes at most one old entry, so a queue
     * already longer than a reduced limit keeps its length.
     */
    public void setLiveDataHistorySize (int liveDataHistorySize) {
        this.liveDataHistorySize = liveDataHistorySize;
    }

    public void addLiveDataCache (int value) {
        if (liveDataCache != null) {
            liveDataCache.add(value);
        }
    }

    public void resetLiveDataCache () {
        if (liveDataCache != null) {
            liveDataCache.clear();
        }
    }

    /**
     * Each stored entry is replayed as its own one-element frame flagged as history, in HashMap
     * key order across subjects; the lock stops onMessage from changing a queue while it is
     * iterated.
     */
    public void sendLiveDataHistory () {
        if (liveDataHistorySize > 0 ) {
            synchronized (this) {
                if (liveDataHistory.size() > 0) {
                    Iterator<Integer> subjectIds = liveDataHistory.keySet().iterator();
                    while (subjectIds.hasNext()) {
                        int subjectId = subjectIds.next();
                        Queue<LiveData> hist = liveDataHistory.get(subjectId);
                        for (LiveData liveData : hist) {
                            LiveData[] lds = {liveData};
                            LiveDataMulti ldm = new LiveDataMulti(subjectId, lds);
                            sendLiveData(ldm, true);
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onMessage (String message) {
        try {
            if (callback != null && message != null) {
                // With this empty default, malformed JSON or a missing command_type matches no
                // branch, so the message is logged and dropped.
                String command_type = "";
                try {
                    JSONObject resp = new JSONObject(message);
                    command_type = resp.getString("command_type");
                } catch (JSONException e) {
                    Logger.log(e);
                }
                if (command_type.equals("liveDataMulti")) {
                    String ldm = new JSONObject(message).getString("liveDataMulti");
                    LiveDataMulti liveDataMulti = new Gson().fromJson(ldm, LiveDataMulti.class);
                    LiveData[] liveData = liveDataMulti.getData();
                    int subjectId = liveDataMulti.getSubjectId();
                    if (liveData != null && liveData.length > 0) {
                        if (! isReader) {
                            // Only the first entry of the frame is checked against the expected
                            // packet numbers.
                            processLiveDataCache(liveData[0], subjectId);
                        }

                        if (liveDataHistorySize > 0 ) {
                            synchronized (this) {
                                if (!liveDataHistory.containsKey(subjectId)) {
                                    liveDataHistory.put(subjectId, new LinkedList<LiveData>());
                                }
                                Queue<LiveData> hist = liveDataHistory.get(subjectId);
                                // With a history size of 3, the fourth frame for a subject pushes
                                // out the first, leaving frames two to four.
                                hist.add(liveData[0]);
                                if (hist.size() > liveDataHistorySize) {
                                    hist.poll();
                                }
                            };
                        }

                        int liveDataLength = liveData.length;
                        if (liveDataLength > 1) {
                            for (int i = 1; i < liveDataLength; ++i) {
                                // For a frame of length 3, entries 1 and 2 get shifts -1 and -2
                                // relative to entry 0, which itself is left unchanged.
                                liveData[i].setShift(i * -1);
                            }
                        }
                        sendLiveData(liveDataMulti, false);

                        // send heart rate if reader
                        if (isReader && liveData.length > 1) {
                            // The seq difference between the first two entries is treated as an
                            // interval in milliseconds, so 1000 gives 60 bpm and 800 gives 75; a
                            // difference of 0 throws ArithmeticException, which the outer catch
                            // logs, and the time update below is then skipped.
                            int rrInt = liveData[0].getSeq() - liveData[1].getSeq();
                            int bpm = 60000/rrInt;

                            if (callback != null) {
                                callback.sendMessageToClients(SessionService.MSG_SESSION_UPDATE_BPM, bpm, -1);
                            }
                        }

                        // send also the current live time to the clients if reader
                        if (isReader && callback != null) {
                            // This time update is sent with arg2 -1, in addition to the one
                            // sendLiveData sends with 0.
                            callback.sendMessageToClients(SessionService.MSG_SESSION_UPDATE_TIME, liveData[0].getSeq(), -1);
                        }

                    }
                } else if (command_type.equals("liveClose")) {
                    // Unlike liveDataMulti, the whole message is deserialized rather than a nested
                    // field.
                    LiveClose liveClose = new Gson().fromJson(message, LiveClose.class);
                    if (readerCallback != null) {
                        readerCallback.subjectClosed(liveClose.getSubjectId());
                    }
                } else if (command_type.equals("textMessage")) {
                    TextMessageResult txtRes = new Gson().fromJson(message, TextMessageResult.class);
                    if (txtRes != null) {
                        String cmd = txtRes.getCmd();
                        String value = txtRes.getValue();
                        // Success is mapped to 1 or 0, and the error text is only read on failure.
                        int res = txtRes.isOk() ? 1 : 0;
                        String err = null;
                        if (res == 0) {
                            err = txtRes.getMessage();
                        }
                        if (cmd != null) {
                            if (LiveHandler.CMD_SESSION_ADD_SUBJECT_TO_READER.equals(cmd)) {
                                // 31 is the client message id for add and 32 for remove; other
                                // commands are ignored.
                                ProcessSubjectAddRemove(res, err, value, 31);
                            } else if (LiveHandler.CMD_SESSION_REMOVE_SUBJECT_FROM_READER.equals(cmd)) {
                                ProcessSubjectAddRemove(res, err, value, 32);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Catches any parse or callback failure so that it does not leave onMessage.
            Logger.log(e);
        }
    }

    /**
     * On success, clients get the parsed subject id as arg2; on failure they get a Bundle with
     * nz_error and nz_subject_id. If there is no error but value is not an integer, the result
     * becomes a failure carrying the exception message and subject id 0; if an error is already
     * present, value is never parsed and the subject id stays 0.
     */
    private void ProcessSubjectAddRemove(int res, String err, String value, int msgId) {
        String _err = err;
        int _res = res;
        int subjectId = 0;
        if (_err == null) {
            try {
                subjectId = Integer.parseInt(value);
            } catch (Exception e) {
                _res = 0;
                _err = e.getMessage();
                Logger.log(e);
            }
        }
        if (_res == 1) {
            if (callback != null) {
                callback.sendMessageToClients(msgId, res, subjectId);
            }
        } else {
            if (callback != null) {
                Bundle bundle = new Bundle();
                bundle.putString("nz_error", _err);
                bundle.putInt("nz_subject_id", subjectId);
                callback.sendMessageToClients(msgId, _res, bundle);
            }
        }
    }

    /**
     * Walks the queue from its head: numbers below the frame's seq are reported as lost with
     * zero-valued placeholder frames, a matching number is removed and true is returned, and a
     * higher number stops the walk. For a queue 5,6,7,9 and seq 7, placeholders are sent for 5 and
     * 6, 7 is removed, and 9 stays.
     */
    private boolean processLiveDataCache(LiveData liveData, int subjectId) {
        boolean res = false;
        while (liveDataCache != null && liveDataCache.size() > 0) {
            int packetNumber = liveDataCache.peek();
            Logger.logd("liveCache: seq: " + packetNumber);
            if (packetNumber < liveData.getSeq()) {
                // we lost something
                LiveData[] lds = {new LiveData(packetNumber, 0, 0, 0, false)};
                LiveDataMulti ldm = new LiveDataMulti(subjectId, lds);
                sendLiveData(ldm, false);
                liveDataCache.poll();
            } else if (packetNumber == liveData.getSeq()) {
                // the found packet number
                res = true;
                liveDataCache.poll();
            } else {
                // packet number greater than liveData data we have, exiting
                break;
            }
        }
        return res;
    }

    /**
     * The first entry is logged, and the whole frame is sent in a Bundle, with the history flag
     * added only for replays.
     */
    private void sendLiveData(LiveDataMulti liveDataMulti, boolean isHistoryMode) {
        LiveData[] lds = liveDataMulti.getData();
        if (lds != null && lds.length > 0) {
            LiveData ld = lds[0];
            Logger.logd("subjectId: " + liveDataMulti.getSubjectId() +
                    ", seq: " + ld.getSeq() +
                    ", cvt: " + ld.getCvt() +
                    ", stress: " + ld.getStress() +
                    ", shift: " + ld.getShift());
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("nz_live_data_multi", liveDataMulti);
        if (isHistoryMode) {
            bundle.putBoolean("nz_live_history_mode", true);
        }
        callback.sendMessageToClients(SessionService.MSG_SESSION_LIVE_DATA, 0, bundle);

        // check if reader and notify callback if so
        if (isReader && lds != null && lds.length > 0) {
            LiveData ld = lds[0];
            if (callback != null && ! isHistoryMode) {
                callback.sendMessageToClients(SessionService.MSG_SESSION_UPDATE_TIME, ld.getSeq(), 0);
            }
            if (readerCallback != null) {
                readerCallback.notifyUpdateTimeLabel(ld.getSeq(), true);
                readerCallback.notifyShow();
            }
        }

    }

    @Override
    public void onError (Throwable exception) {
        Logger.log(exception);
    }

    @Override
    public void onComplete() {
        if (readerCallback != null) {
            readerCallback.onComplete();
        }
    }

    @Override
    public void connectingServerAttempt (int attempt) {
        if (readerCallback != null) {
            readerCallback.serverConnectionAttempt(attempt);
        }
    }

}
