/*
 * File and directory picker that lists one directory at a time, directories first and then by
 * name, and lets the user walk up and down the tree. changeDir records the scroll position of the
 * directory being left in fDirPosition, and bindList restores it when that directory is shown
 * again. Tapping a file returns its absolute path under EXTRA_FILENAME with RESULT_OK. The mode
 * extra only shows or hides the select-directory button.
 */
package com.lorvidex.neurozoid.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.data.DirItem;
import com.lorvidex.neurozoid.widget.ClickableListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class FileBrowser extends ActivityBase {
    private ListView mListView;

    public static final String	MODE_SELECT_FILE	= "selectFile";
    public static final String	MODE_SELECT_DIR		= "selectDir";
    public static final String	EXTRA_KEY			= "Key";
    public static final String	EXTRA_TITLE			= "Title";
    public static final String	EXTRA_MODE			= "Mode";
    public static final String	EXTRA_FILENAME		= "FileName";
    public static final String	EXTRA_START_DIR		= "StartDir";

    private String					fKey		= "default";
    /**
     * Starting point when no EXTRA_START_DIR is given; onCreate replaces it with the extra's path
     * when one is present.
     */
    private File					fCurrentDir	= Environment.getExternalStorageDirectory();
    /**
     * Maps a directory's absolute path to its first visible row at the moment it was left, so
     * returning to it scrolls back there.
     */
    private Hashtable<String,Integer>	fDirPosition = new Hashtable<String, Integer>();
    private Button					fSelectDirButton = null;
    private TextView				fFullPathTxt = null;
    private TextView				fEmptyListTxt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filebrowser);

        fSelectDirButton = (Button) findViewById(R.id.btnSelDir);
        fFullPathTxt = (TextView) findViewById(R.id.txtFullPath);
        fEmptyListTxt = (TextView)findViewById(android.R.id.empty);
        fEmptyListTxt.setVisibility(View.GONE);

        Intent i 		 = getIntent();
        String title	 = i.getStringExtra(EXTRA_TITLE);
        String mode		 = i.getStringExtra(EXTRA_MODE);

        String startDir = i.getStringExtra(EXTRA_START_DIR);

        if (title != null) {
            setTitle(title);
        }

        // A missing mode falls back to file selection, which hides the select-directory button.
        if (mode == null) {
            mode = FileBrowser.MODE_SELECT_FILE;
        }

        changeMode(mode);

        if (startDir != null) {
            fCurrentDir = new File(startDir);
        }

        changeDir(fCurrentDir);

        // A start path that is not a directory binds no list, so there is no adapter.
        if (getListAdapter() != null && getListAdapter().getCount() > 0) {
            getListView().setSelection(0);
        }
    }

    private void changeMode(String mode) {
        // Uses startsWith, so a mode string only has to begin with one of the constants. A string
        // matching neither leaves the button's visibility as the layout sets it.
        if (mode.startsWith(MODE_SELECT_FILE)) {
            fSelectDirButton.setVisibility(View.GONE);
        } else if (mode.startsWith(MODE_SELECT_DIR)) {
            fSelectDirButton.setVisibility(View.VISIBLE);
        }
    }

    private void changeDir(File newDir) {
        // A path that is not a directory is ignored, so fCurrentDir, the path text and the list
        // all stay unchanged.
        if (newDir.isDirectory()) {
            String curPath		 = fCurrentDir.getAbsolutePath();
            // Read before fCurrentDir is replaced, so the position is stored under the directory
            // being left. On the first call from onCreate, that key is the start directory itself.
            int    pos			 = getListView().getFirstVisiblePosition();
            fDirPosition.put(curPath, pos);
            fFullPathTxt.setText(newDir.getAbsolutePath());

            File[] fileArray = newDir.listFiles();
            // listFiles returns null when the directory cannot be read; the empty array turns that
            // into an empty listing instead of a crash.
            if (fileArray == null) {
                fileArray = new File[0];
            }

            fCurrentDir = newDir;
            // The TreeSet orders entries with fFileComparator, so a folder "b", "A.txt" and
            // "a.zip" come out as b, A.txt, a.zip.
            Set<File> files = new TreeSet<File> (fFileComparator);
            for (File f : fileArray) {
                files.add(f);
            }

            bindList(files);
        }
    }

    /**
     *  Binds a set of Files to the Adapter
     */
    private void bindList(Set<File> files) {
        List<DirItem> dirItems = new ArrayList<DirItem> ();

        // The ".." row is added for every directory except a file-system root, so the list can
        // only be empty at a root that has no readable entries.
        if (fCurrentDir.getParent() != null) {
            dirItems.add(new DirItem("..", R.drawable.icon_arrow_left));
        }

        // Matched against the lower-cased name, so "Backup.ZIP" and "logs.tar.gz" both get the
        // archive icon.
        Pattern zipPattern = Pattern.compile("\\.(apk|zip|jar|rar|gz)$");
        for (File curFile : files) {
            int iconId = R.drawable.icon_document_blank;

            if (curFile.isDirectory()) {
                iconId = R.drawable.icon_folder;
            } else if (zipPattern.matcher(curFile.getName().toLowerCase()).find()) {
                iconId = R.drawable.icon_storage;
            }

            dirItems.add(new DirItem(curFile.getName(), iconId));
        }

        if (dirItems.size() > 0) {
            getListView().setVisibility(View.VISIBLE);
            fEmptyListTxt.setVisibility(View.GONE);
            CListAdapter dirLA = new CListAdapter(this, R.layout.file_item, dirItems);

            setListAdapter(dirLA);

            String fullPath		= fCurrentDir.getAbsolutePath();
            // Only directories visited before have an entry; a directory seen for the first time
            // is not scrolled here.
            if (fDirPosition.containsKey(fullPath)) {
                int y			= fDirPosition.get(fullPath);
                getListView().setSelection(y);
            }
        } else {
            getListView().setVisibility(View.GONE);
            fEmptyListTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     *  ListAdapter to show directories in a ListView
     */
    private class CListAdapter extends ClickableListAdapter {

        public CListAdapter(Context context, int viewid, List<?> objects) {
            super(context, viewid, objects);
        }

        @Override
        protected void bindHolder(ViewHolder h) {
            CViewHolder vh = (CViewHolder)h;
            DirItem di     = (DirItem)vh.data;
            vh.fileName.setText(di.fileName);
            vh.icon.setImageResource(di.iconId);
        }

        @Override
        protected ViewHolder createHolder(View v) {
            ImageView icon		= (ImageView)v.findViewById(R.id.file_icon);
            TextView fileName	= (TextView)v.findViewById(R.id.file_name);
            ViewHolder vh = new CViewHolder(icon, fileName);

            OnClickListener oc = new OnClickListener(vh) {
                @Override
                public void onClick(View v, ViewHolder viewHolder) {
                    CViewHolder vh	= (CViewHolder)viewHolder;
                    String fn		= ((DirItem)vh.data).fileName;
                    File	file;

                    // ".." is only listed when getParent is not null, so getParentFile gives a
                    // real directory here.
                    if (fn.equals("..")) {
                        file = fCurrentDir.getParentFile();
                    } else {
                        file = new File(fCurrentDir.getAbsoluteFile() + "/" + fn);
                    }

                    // A directory tap re-lists in place and a regular file ends the activity with
                    // its path. Anything that is neither, such as an entry removed since the
                    // listing, does nothing.
                    if (file.isDirectory()) {
                        changeDir(file);
                    } else if (file.isFile()) {
                        // Return as good
                        Intent i = new Intent();
                        i.putExtra(FileBrowser.EXTRA_FILENAME, file.getAbsolutePath());
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }
            };

            v.setOnClickListener(oc);

            return vh;
        }
    }

    /*
     * View holder for a file list row
     */
    private class CViewHolder extends ClickableListAdapter.ViewHolder {
        ImageView icon;
        TextView  fileName;

        public CViewHolder(ImageView icon, TextView fileName) {
            super();

            this.icon		= icon;
            this.fileName	= fileName;
        }
    }

    protected ListView getListView() {
        if (mListView == null) {
            mListView = (ListView) findViewById(android.R.id.list);
        }
        return mListView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Unwraps a HeaderViewListAdapter so callers see the CListAdapter that setListAdapter bound.
     * Returns null before any directory has been listed.
     */
    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }

    private Comparator<File> fFileComparator = new Comparator<File>() {
        public int compare(final File object1, final File object2) {
            // Directories sort before files. Within each group String.compareTo orders the names
            // case-sensitively, so "Zeta" comes before "alpha".
            if ((object1.isDirectory()) && (!object2.isDirectory())) {
                return -1;
            } else if ((!object1.isDirectory()) && (object2.isDirectory())) {
                return 1;
            } else {
                return object1.getName().compareTo(object2.getName());
            }
        }
    };
}
