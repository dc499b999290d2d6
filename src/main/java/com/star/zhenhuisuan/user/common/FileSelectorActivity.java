/*
 * Lets the user pick local images, as many as FileContainer.getRemainCount allows, or take a new
 * photo, and returns the chosen file paths to the caller under "dynamicImages". A background task
 * reads the external image MediaStore into file and folder lists and publishes them into
 * FileContainer's static lists. A folder list and a three-column grid then render from those
 * lists, filtered by the folder id held in m_curDirId. Selection state lives on each MyFile and in
 * FileContainer, so the grid, the counters and the viewer screen read the same state. A content
 * observer reloads everything when the image store changes, and onDestroy unregisters it and
 * clears the shared lists.
 */
package com.star.zhenhuisuan.user.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.star.zhenhuisuan.user.R;
import com.star.zhenhuisuan.user.common.FileContainer.MyDir;
import com.star.zhenhuisuan.user.common.FileContainer.MyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Implements OnClickListener itself, so the back arrow, Done, the folder toggle, the panel
 * backdrop and Preview all share the one switch in onClick.
 */
public class FileSelectorActivity extends BaseActivity implements
        OnClickListener {
    /**
     * Request codes tell apart three returning flows: the file-list viewer, the camera, and the
     * single-photo viewer opened after the camera.
     */
    public final static int REQUEST_CODE_GALLERY = 0x0;
    public final static int REQUEST_CODE_TAKE_PICTURE = 0x1;
    public static final int REQUEST_CODE_GALLERY_CAMERA = 0x2;

    DirsAdapter adpDirsAdapter;
    FilesAdapter adpFilesAdapter;

    LinearLayout secDirSelector;
    ListView lvDirSelector;
    GridView gridFileSelector;

    TextView tvPreview, tvRightOption, tvSelector;

    /**
     * Cursor from the last image query, kept so onDestroy can close it.
     */
    Cursor m_cursor = null;
    /**
     * Files shown in the grid right now. In the all-images view its first entry is a placeholder
     * with id -1 that draws as the camera cell, so grid index i matches FileContainer.m_allFiles
     * index i - 1.
     */
    ArrayList<MyFile> m_curFiles = new ArrayList<MyFile>();
    /**
     * -1 means the all-images view; any other value is the id of a MyDir, which is the cursor row
     * index of that folder's first image.
     */
    int m_curDirId = -1;
    /**
     * m_nItemWidth is the side of each square grid cell in pixels.
     */
    int m_nDirWidth, m_nItemWidth;

    /**
     * Created while the activity is constructed, so it is bound to the main looper; the observer
     * posts here, and the reload task is therefore started on the UI thread as AsyncTask requires.
     */
    Handler observerHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MyContentObserver.CONTENT_OBSERVER_CHANGE) {
                new TaskLocalImages().execute();
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; each change reported for the external
     * images URI triggers a full reload.
     */
    MyContentObserver myContentObserver = new MyContentObserver(observerHandler);

    /**
     * Computes the cell size, registers the observer and wires the views before the first load, so
     * the task's onPostExecute finds the grid and the list ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_selector);

        int _nScreenWidth = getScreenWidth(this);
        int _nRealSpaceWidth = _nScreenWidth - getResources().getDimensionPixelSize(R.dimen.padding_1) * 2;
        m_nDirWidth = getResources().getDimensionPixelSize(R.dimen.dir_width);
        // Three cells per row share the screen width less the padding on both sides; with a 1080
        // px screen and 16 px padding that is (1080 - 32) / 3 = 349 px, the remainder dropped by
        // integer division.
        m_nItemWidth = _nRealSpaceWidth / 3;

        hookObsever();
        initMyView();

        new TaskLocalImages().execute();
    }

    void hookObsever() {
        getContentResolver().registerContentObserver(Media.EXTERNAL_CONTENT_URI, false, myContentObserver);
    }

    /**
     * Sets up the title bar, the Done and Preview buttons that showPreviewCount later enables, the
     * folder panel, and the two item listeners.
     */
    void initMyView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("图片");

        findViewById(R.id.ivTopBack).setVisibility(View.VISIBLE);
        findViewById(R.id.ivTopBack).setOnClickListener(this);

        tvRightOption = (TextView) findViewById(R.id.tvTopRight);
        tvRightOption.setText("完成");
        tvRightOption.setVisibility(View.VISIBLE);
        // Done and Preview start disabled because nothing is selected yet.
        tvRightOption.setEnabled(false);
        tvRightOption.setOnClickListener(this);

        secDirSelector = (LinearLayout) findViewById(R.id.secDirSelector);

        tvSelector = (TextView) findViewById(R.id.tvSelector);
        tvSelector.setOnClickListener(this);

        tvPreview = (TextView) findViewById(R.id.tvPreview);
        tvPreview.setOnClickListener(this);
        tvPreview.setEnabled(false);

        findViewById(R.id.secDirSelector).setOnClickListener(this);

        lvDirSelector = (ListView) findViewById(R.id.lvDirSelector);
        lvDirSelector.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos,
                                    long id) {
                // Row 0 is the synthetic all-images entry, so real folders sit one row lower: row
                // 3 maps to m_allDirs index 2.
                if (pos == 0) {
                    m_curDirId = -1;
                    tvSelector.setText("所有图片");
                } else {
                    m_curDirId = FileContainer.m_allDirs.get(pos - 1).getId();
                    tvSelector.setText(FileContainer.m_allDirs.get(pos - 1).getName());
                }

                // Both lists are refreshed first so the new check mark and filtered grid show; the
                // panel hides 300 ms later.
                showLocalDirList();
                showLocalFileGallery();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        secDirSelector.setVisibility(View.GONE);
                    }
                }, 300);
            }
        });

        gridFileSelector = (GridView) findViewById(R.id.gridFileSelector);
        gridFileSelector.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                // Ignores positions past the end of m_curFiles.
                if (m_curFiles == null || m_curFiles.size() < (pos + 1)) {
                    return;
                }
                // Only the camera placeholder (id -1) reacts to a cell tap; picking images goes
                // through the check icon listener in FilesAdapter.
                if (m_curFiles.get(pos).getId() == -1) {
                    goCamera();
                    return;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this process; its photo file is found again on return.
        outState.putSerializable("mSrcFile", mSrcFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSrcFile = (File) savedInstanceState.getSerializable("mSrcFile");
    }

    /**
     * Tears down in reverse of onCreate and empties FileContainer's static lists, so the next
     * opening of this screen starts from a fresh load.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        getContentResolver().unregisterContentObserver(myContentObserver);

        if (m_cursor != null) {
            m_cursor.close();
        }

        FileContainer.m_allFiles.clear();
        FileContainer.m_allDirs.clear();
    }

    /**
     * Routes the three request codes: a confirmed file viewer returns the current selection, a
     * taken photo opens the single-photo viewer, and that viewer's result is passed straight back
     * to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_GALLERY) {
                // Same result as tapping Done: the selected paths from FileContainer under
                // "dynamicImages".
                final ArrayList<String> arrPath = FileContainer.getSelectedFilePaths();
                final Intent it = new Intent();
                it.putStringArrayListExtra("dynamicImages", arrPath);
                setResult(RESULT_OK, it);
                finish();
            } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
                // Without a known output file there is nothing to show, so the result is dropped.
                if (mSrcFile != null) {
                    Utils.registerToMediaScanner(this, mSrcFile.getAbsolutePath());
                    goGalleryFromCamera(mSrcFile.getAbsolutePath());
                }
            } else if (requestCode == REQUEST_CODE_GALLERY_CAMERA) {
                // The viewer hands back the selected paths plus the photo under "dynamicImages".
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            // After backing out of the file viewer, the grid and the counters are rebuilt from the
            // current lists and selection count.
            if (resultCode == RESULT_CANCELED && requestCode == REQUEST_CODE_GALLERY) {
                showLocalFileGallery();
                showPreviewCount();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Output file of the pending camera capture, set in goCamera and saved across recreation.
     */
    File mSrcFile;

    /**
     * Back first closes an open folder panel and only leaves the screen when the panel is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        if (secDirSelector.isShown()) {
            secDirSelector.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivTopBack:
                // Leaving by the back arrow sets no result, so the caller receives
                // RESULT_CANCELED.
                finish();
                break;

            case R.id.tvTopRight: {
                // Paths come from FileContainer rather than m_curFiles, so the result does not
                // depend on which folder is open.
                ArrayList<String> arrPath = FileContainer.getSelectedFilePaths();
                final Intent it = new Intent();
                it.putStringArrayListExtra("dynamicImages", arrPath);
                setResult(RESULT_OK, it);
                finish();
            }
            break;

            case R.id.tvSelector:
                // Toggles the folder panel; tapping the panel's own background, handled just
                // below, only closes it.
                secDirSelector.setVisibility(secDirSelector.isShown()? View.GONE: View.VISIBLE);
                break;
            case R.id.secDirSelector:
                secDirSelector.setVisibility(View.GONE);
                break;

            case R.id.tvPreview:
                // Preview passes index 0 with the selected subset of the current grid.
                goGallery(true, 0);
                break;
        }
    }

    // Fills files and dirs off the UI thread; the screen reads FileContainer's lists, which
    // onPostExecute replaces with these.
    private void loadingData(Vector<MyFile> files, Vector<MyDir> dirs) {
        String[] columns = {Media._ID, Media.DATA, Media.SIZE};
        // Newest images come first, so the first row seen for each folder is its newest image and
        // becomes its cover.
        String orderBy = Media.DATE_ADDED + " DESC";
        // Ids, paths and sizes only, with no selection clause, so every external image row is read
        // and then filtered below.
        m_cursor = managedQuery(Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

        if (m_cursor != null) {
            int nColIndex_Id = m_cursor.getColumnIndex(Media._ID);
            int nColIndex_Size = m_cursor.getColumnIndex(Media.SIZE);
            int nColIndex_Data = m_cursor.getColumnIndex(Media.DATA);

            // The count field keeps the total row count, which is also the range of possible
            // folder ids.
            count = m_cursor.getCount();

            for (int i = 0; i < count; i++) {
                if (m_cursor.moveToPosition(i)) {
                    MyFile _myFile = new MyFile();
                    _myFile.setId(m_cursor.getInt(nColIndex_Id));
                    _myFile.setSize(m_cursor.getLong(nColIndex_Size));
                    String strFullPath = m_cursor.getString(nColIndex_Data);
                    // Text after the last dot; a path with no dot yields the whole path, which
                    // fails the check below.
                    String strExtension = strFullPath.substring(strFullPath.lastIndexOf(".") + 1);
                    // Only png, jpg and jpeg files (any case) are kept, and only when setDirName
                    // accepts the path; that call runs only after the extension test passes,
                    // because && stops early.
                    if ((strExtension.equalsIgnoreCase("png") || strExtension.equalsIgnoreCase("jpg") || strExtension.equalsIgnoreCase("jpeg")) &&
                            _myFile.setDirName(strFullPath)) {
                        // The folder path is the file path cut where the file name starts, so
                        // files in the same folder map to the same key.
                        int pos = _myFile.getPath().lastIndexOf(_myFile.getName());
                        String strDirPath = _myFile.getPath().substring(0, pos);
                        // A negative result is treated as a folder not seen yet.
                        int nDirId = FileContainer.getMyDirId(dirs, strDirPath);

                        if (nDirId < 0) {
                            MyDir _myDir = new MyDir();
                            // A new folder's id is the cursor row of its first, newest image; two
                            // folders cannot share a first row, so the id is unique without a
                            // separate counter.
                            _myDir.setId(i);
                            _myDir.setPath(strDirPath);
                            _myDir.setName(_myFile.getDirName());
                            _myDir.setMainPath(_myFile.getPath());
                            _myDir.setMainId(_myFile.getId());
                            _myDir.setCount(1);

                            dirs.add(_myDir);
                            // The file takes the same id just given to the new folder.
                            nDirId = i;
                        }

                        _myFile.setDirId(nDirId);
                        files.add(_myFile);
                    }
                }
            }
        }
    }

    /**
     * Opens the viewer on a list of MyFile parcels: in preview mode only the selected files of the
     * current grid, otherwise the whole grid. Does nothing when the grid is empty.
     */
    void goGallery(boolean isPreview, int curIndex) {
        if (m_curFiles == null || m_curFiles.size() == 0) {
            return;
        }

        Intent it = new Intent(this, ImageViewActivity.class);
        ArrayList<MyFile> arrTemp = new ArrayList<MyFile>();
        if (isPreview) {
            for (MyFile file : m_curFiles) {
                if (file.isSelected()) {
                    arrTemp.add(file);
                }
            }
        } else {
            // In the all-images view the camera placeholder at index 0 is dropped and curIndex is
            // shifted down to match, so grid cell 5 becomes viewer index 4.
            if (m_curDirId == -1) {
                arrTemp.addAll(m_curFiles.subList(1, m_curFiles.size()));
                curIndex -= 1;
            } else {
                arrTemp.addAll(m_curFiles);
            }
        }

        it.putParcelableArrayListExtra("curLocalFiles", arrTemp);
        it.putExtra("index", curIndex);
        // IMAGE_FILE_SELECTOR_DIR opens the viewer on a file list; goGalleryFromCamera uses
        // IMAGE_FILE_SELECTOR_CAMERA for a single image URL.
        it.putExtra("call_type", ImageViewActivity.IMAGE_FILE_SELECTOR_DIR);
        startActivityForResult(it, REQUEST_CODE_GALLERY);
        arrTemp.clear();
    }

    /**
     * Shows only the newly taken photo; its result comes back under REQUEST_CODE_GALLERY_CAMERA.
     */
    void goGalleryFromCamera(String path) {
        Intent it = new Intent(this, ImageViewActivity.class);
        it.putExtra("image_url", ("file://" + path));
        it.putExtra("index", 0);
        it.putExtra("call_type", ImageViewActivity.IMAGE_FILE_SELECTOR_CAMERA);
        startActivityForResult(it, REQUEST_CODE_GALLERY_CAMERA);
    }

    /**
     * Launches the system camera to write the photo into a new file under Utils.getSavePath.
     */
    void goCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Millisecond timestamp names keep successive captures from reusing a file.
        final String tempName = System.currentTimeMillis() + ".jpg";

        try {
            // Set before launching, so onSaveInstanceState can carry it if this activity is
            // recreated while the camera runs.
            mSrcFile = new File(Utils.getSavePath(this), tempName);
            final Uri mImageCaptureUri = Uri.fromFile(mSrcFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);
            // If no app handles the capture intent, the ActivityNotFoundException is swallowed and
            // the screen stays as it was.
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Keeps both buttons in step with the selection: disabled with plain labels at zero, otherwise
     * enabled and showing counts.
     */
    void showPreviewCount() {
        int count = FileContainer.getSelectedCount();

        if (count == 0) {
            tvPreview.setText("预览");
            tvRightOption.setText("完成");
            tvPreview.setEnabled(false);
            tvRightOption.setEnabled(false);
        } else {
            // Done shows the selected count over the maximum, so 2 of 9 reads (2/9); Preview shows
            // the selected count alone.
            tvRightOption.setText("完成(" + FileContainer.getSelectedCount() + "/" + FileContainer.getRemainCount() + ")");
            tvPreview.setText("预览(" + FileContainer.getSelectedCount() + ")");
            tvPreview.setEnabled(true);
            tvRightOption.setEnabled(true);
        }
    }

    /**
     * Creates the adapter on the first call and later only notifies it, because the adapter reads
     * FileContainer.m_allDirs directly in every getCount and getView.
     */
    void showLocalDirList() {
        if (adpDirsAdapter == null) {
            adpDirsAdapter = new DirsAdapter();
            lvDirSelector.setAdapter(adpDirsAdapter);
        } else {
            adpDirsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds m_curFiles from FileContainer.m_allFiles for the current folder, then refreshes the
     * grid the same way showLocalDirList does.
     */
    private void showLocalFileGallery() {
        m_curFiles.clear();
        if (m_curDirId == -1) {
            // The id -1 placeholder is added only in the all-images view, so the camera cell
            // appears there and not inside a folder.
            MyFile file = new MyFile();
            file.setId(-1);
            m_curFiles.add(file);
            m_curFiles.addAll(FileContainer.m_allFiles);
        } else {
            for (MyFile file : FileContainer.m_allFiles) {
                if (file.getDirId() == m_curDirId) {
                    m_curFiles.add(file);
                }
            }
        }

        if (adpFilesAdapter == null) {
            adpFilesAdapter = new FilesAdapter();
            gridFileSelector.setAdapter(adpFilesAdapter);
        } else {
            adpFilesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Folder rows: row 0 is the all-images entry, and each later row maps to m_allDirs at position
     * minus one.
     */
    private class DirsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DirsAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One extra row for the all-images entry, so the count is 1 even when no folder was
            // found.
            return FileContainer.m_allDirs.size() + 1;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_dir, null);

                holder = new ViewHolder();

                holder.ivDir = (ImageView) convertView.findViewById(R.id.ivDir);
                holder.ivDirCheck = (ImageView) convertView.findViewById(R.id.ivDirCheck);
                holder.tvDirName = (TextView) convertView.findViewById(R.id.tvDirName);
                holder.tvDirCount = (TextView) convertView.findViewById(R.id.tvDirCount);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The check mark goes on the entry matching m_curDirId, which is -1 for row 0.
            if (position == 0) {
                if (m_curDirId == -1) {
                    holder.ivDirCheck.setVisibility(View.VISIBLE);
                } else {
                    holder.ivDirCheck.setVisibility(View.INVISIBLE);
                }

                holder.tvDirName.setText("所有图片");
                holder.tvDirCount.setVisibility(View.GONE);

                // there is no folder to take the cover from when no image was found
                if (!FileContainer.m_allDirs.isEmpty()) {
                    // The first folder was created from the newest image overall, so its cover
                    // doubles as the all-images cover.
                    MyDir _myDir = FileContainer.m_allDirs.elementAt(0);
                    showImageByLoader("file://" + _myDir.getMainPath(), holder.ivDir, options, 0);
                }
            } else {
                holder.tvDirCount.setVisibility(View.VISIBLE);
                MyDir _myDir = FileContainer.m_allDirs.elementAt(position - 1);

                if (_myDir.getId() == m_curDirId) {
                    holder.ivDirCheck.setVisibility(View.VISIBLE);
                } else {
                    holder.ivDirCheck.setVisibility(View.INVISIBLE);
                }

                showImageByLoader("file://" + _myDir.getMainPath(), holder.ivDir, options, 0);

                holder.tvDirName.setText(_myDir.getName());
                holder.tvDirCount.setText(_myDir.getCount() + "张");
            }
            return convertView;
        }

        class ViewHolder {
            ImageView ivDir, ivDirCheck;
            TextView tvDirName, tvDirCount;
        }
    }

    /**
     * Grid cells over m_curFiles: the placeholder draws the camera section, and every other file
     * draws a thumbnail with a check icon that toggles selection.
     */
    private class FilesAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FilesAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return m_curFiles.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_file, null);
                // Fixes each new cell to a square of m_nItemWidth; recycled cells keep that size.
                convertView.setLayoutParams(new AbsListView.LayoutParams(m_nItemWidth, m_nItemWidth));

                holder = new ViewHolder();
                holder.ivFile = (ImageView) convertView.findViewById(R.id.ivFile);
                holder.ivCheckedBg = (ImageView) convertView.findViewById(R.id.ivCheckedBg);
                holder.ivCheck = (ImageView) convertView.findViewById(R.id.ivCheck);
                holder.secCamera = (RelativeLayout) convertView.findViewById(R.id.secCamera);
                holder.secFile = (RelativeLayout) convertView.findViewById(R.id.secFile);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MyFile _myFile = m_curFiles.get(position);

            if (_myFile.getId() == -1) {
                holder.secCamera.setVisibility(View.VISIBLE);
                holder.secFile.setVisibility(View.GONE);
            } else {
                holder.secCamera.setVisibility(View.GONE);
                holder.secFile.setVisibility(View.VISIBLE);

                showImageByLoader("file://" + _myFile.getPath(), holder.ivFile, options, 0);
                holder.ivCheck.setSelected(_myFile.isSelected());
                // The tag records which row this recycled view now shows, and the click handler
                // reads the row back from it.
                holder.ivCheck.setTag("check" + position);
                holder.ivCheckedBg.setVisibility(_myFile.isSelected() ? View.VISIBLE : View.GONE);
                holder.ivCheck.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Drops the five-character "check" prefix, so tag "check12" gives row 12.
                        int pos = Integer.parseInt(view.getTag().toString().substring(5));
                        boolean isSelected = !m_curFiles.get(pos).isSelected();

                        // Selecting is refused with a toast once the selected count reaches
                        // getRemainCount; clearing a selection is never blocked.
                        if (isSelected && FileContainer.getSelectedCount() == FileContainer.getRemainCount()) {
                            Toast.makeText(FileSelectorActivity.this, String.format("你最多只能选择%d张图片", FileContainer.getRemainCount()), Toast.LENGTH_SHORT).show();
                        } else {
                            m_curFiles.get(pos).setSelected(isSelected);
                            // Updates both the MyFile and FileContainer by id, then redraws only
                            // this cell's check and overlay instead of the whole grid, before
                            // refreshing the button counts.
                            FileContainer.changeSelectedFile(m_curFiles.get(pos).getId(), isSelected);

                            view.setSelected(isSelected);
                            ((ViewGroup) view.getParent()).findViewById(R.id.ivCheckedBg).setVisibility(
                                    isSelected ? View.VISIBLE : View.GONE);
                            showPreviewCount();
                        }
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {
            ImageView ivFile, ivCheckedBg, ivCheck;
            RelativeLayout secCamera, secFile;
        }
    }

    /**
     * Reloads the image store off the UI thread behind a progress dialog, filling vectors owned by
     * this task and publishing them only in onPostExecute.
     */
    private class TaskLocalImages extends AsyncTask<Void, Void, Void> {
        ProgressDialog m_dlgWait;
        /**
         * Fresh vectors per task, so a reload never changes the lists the adapters are reading
         * until the swap on the UI thread.
         */
        Vector<MyFile> files = new Vector<MyFile>();
        Vector<MyDir> dirs = new Vector<MyDir>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (m_dlgWait != null) {
                m_dlgWait.dismiss();
            }
            m_dlgWait = ProgressDialog.show(FileSelectorActivity.this, "", "正在加载中...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                loadingData(files, dirs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (m_dlgWait != null) {
                m_dlgWait.dismiss();
            }
            m_dlgWait = null;
            // Replaces rather than fills FileContainer's lists; the adapters read them again in
            // the refresh calls that follow.
            FileContainer.m_allFiles = files;
            FileContainer.m_allDirs = dirs;
            showLocalDirList();
            showLocalFileGallery();
        }
    }

    /**
     * Turns store change callbacks into a CONTENT_OBSERVER_CHANGE message on the given handler,
     * which starts a new TaskLocalImages.
     */
    public class MyContentObserver extends ContentObserver {
        public final static int CONTENT_OBSERVER_CHANGE = 10000;
        Handler observerHandler;

        public MyContentObserver(Handler handler) {
            super(handler);
            observerHandler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback forwards with a null URI, so both variants send the same
            // message.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (observerHandler != null) {
                final Message message = observerHandler.obtainMessage();
                message.what = CONTENT_OBSERVER_CHANGE;
                final Bundle bundle = new Bundle();
                bundle.putString("change_uri", uri != null ? uri.toString() : null);
                message.setData(bundle);
                observerHandler.sendMessage(message);
            }
        }
    }

    /**
     * Total rows of the last image query, written by loadingData.
     */
    private int count;

    /**
     * Returns the default display's width in pixels, using getSize from Honeycomb on and the older
     * getWidth below it.
     */
    @SuppressLint("NewApi")
    public static int getScreenWidth(Activity activity) {
        final Point size = new Point();
        final Display display = activity.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size.x;
    }
}
