/*
 * Fetches the live streams the backend offers and lets the user pick which to follow in a
 * multi-choice dialog. Run queries WcfHandler and builds a title and a check mark for each stream.
 * It checks those whose subject id matches a stream in activeStreams. Finish then shows either the
 * selection dialog or a notice that no streams are available, and reports the chosen streams
 * through the callback when OK is pressed. Run must complete before Finish, since Finish reads
 * isSuccess and the arrays Run fills.
 */
package com.lorvidex.neurozoid.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.backend.result.GetAvailableStreamsResult;
import com.lorvidex.neurozoid.callback.ReaderLiveStreamsLoaderCallback;
import com.lorvidex.neurozoid.data.LiveStream;
import com.lorvidex.neurozoid.util.ProcessException;
import com.lorvidex.neurozoid.util.ProgressUtilRunnable;

import java.util.ArrayList;
import java.util.List;

public class ReaderLiveStreamsLoader implements ProgressUtilRunnable {

    private Context context;
    // source
    private List<LiveStream> streams = null;
    /**
     * Never null after the constructor, so the matching loop in Run iterates it without a check.
     */
    private List<LiveStream> activeStreams = null;
    // target
    private String[] titles = null;
    /**
     * Parallel to streams and titles by index; the dialog's listener writes into this same array,
     * and the OK handler reads it back.
     */
    private boolean[] checkMarks = null;
    // callback
    private ReaderLiveStreamsLoaderCallback callback = null;

    private boolean isSuccess = false;

    public ReaderLiveStreamsLoader(Context context, List<LiveStream> activeStreams, ReaderLiveStreamsLoaderCallback callback) {
        this.context = context;
        this.activeStreams = activeStreams != null ? activeStreams : new ArrayList<LiveStream>();
        this.callback = callback;
        isSuccess = false;
    }

    public void Run() {
        try {
            WcfHandler handler = WcfHandler.getInstance();
            GetAvailableStreamsResult res = handler.getAvailableStreams();
            if (res.isSuccess()) {
                isSuccess = true;

                streams = res.getAvailableStreams();
                // A successful result with a null list leaves titles and checkMarks null; Finish
                // then shows the no-streams notice.
                if (streams != null) {
                    // init arrays
                    titles = new String[streams.size()];
                    checkMarks = new boolean[streams.size()];
                    for (int i = 0; i < streams.size(); i++) {
                        LiveStream stream = streams.get(i);

                        titles[i] = stream.getSubjectName();
                        checkMarks[i] = false;
                        // check if subject was already selected
                        for (LiveStream curStream : activeStreams) {
                            // For example, with streams A, B and C and activeStreams holding a
                            // stream with B's subject id, checkMarks becomes false, true, false.
                            if (curStream.getSubjectId() == stream.getSubjectId()) {
                                checkMarks[i] = true;
                                break;
                            }
                        }
                    }
                }
            } else {
                // The error is reported from Run itself, and Finish shows no dialog because
                // isSuccess is false.
                isSuccess = false;

                if (callback != null) {
                    callback.ReaderLiveStreams_Error(res);
                }
            }
        } catch (Exception e) {
            // isSuccess keeps the value it had when the exception was thrown.
            ProcessException.DoProcess(e);
        }
    }

    public void Cancel() {
        // do nothing
    }

    public void Finish() {
        // Nothing is shown after a failed request or after an exception raised before success was
        // set.
        if (isSuccess) {
            // prepare list for dialog
            if (streams != null && streams.size() > 0) {
                // prepare and show dialog
                AlertDialog.Builder bld = new AlertDialog.Builder(context);
                bld.setTitle(R.string.main_live_streams) // title
                        .setMultiChoiceItems(titles, checkMarks, new DialogInterface.OnMultiChoiceClickListener() {

                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checkMarks[which] = isChecked;
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            // Builds the selection from checkMarks in stream order; with B
                            // preselected and C then checked, the callback receives B and C.
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<LiveStream> selItems = new ArrayList<LiveStream>();
                                for (int i = 0; i < checkMarks.length; i++) {
                                    if (checkMarks[i]) {
                                        selItems.add(streams.get(i));

                                    }
                                }

                                if (callback != null) {
                                    callback.ReaderLiveStreams_Success(selItems);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            // Cancel raises no callback, though check marks changed in the dialog
                            // remain in checkMarks.
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        }).show();
            } else {
                AlertDialog.Builder bld = new AlertDialog.Builder(context);
                bld.setTitle(R.string.warning)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.main_no_live_streams_avail)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        }).show();
            }
        }
    }
}
