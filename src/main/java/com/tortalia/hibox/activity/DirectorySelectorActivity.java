/*
 * Browses the SD card from its root to pick a folder or a file, depending on the mode extra, which
 * defaults to FOLDER_MODE. getFileDir rebuilds the list for one directory and sets focusPath to
 * that directory. Tapping a readable directory descends into it, and tapping a file in FILE_MODE
 * makes that file the focus. confirm returns focusPath in the result extra only if its kind
 * matches the mode.
 */
package com.tortalia.hibox.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.DirectoryListAdapter;
import com.tortalia.hibox.util.FileUtility;
import com.tortalia.hibox.util.Utility;
import com.tortalia.model.DirectoryEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectorySelectorActivity extends ListActivity {
    /**
     * Values of the mode extra: FOLDER_MODE returns a directory and FILE_MODE returns a file.
     */
    public static final int FOLDER_MODE = 1;
    public static final int FILE_MODE = 2;
    private String rootPath;
    private String focusPath;
    private DirectoryListAdapter directoryListAdapter;
    List<DirectoryEntity> directoryEntities = null;
    private TextView dirFileInfoTv;
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_selector);
        mode = getIntent().getIntExtra("mode", FOLDER_MODE);
        // directoryEntities is still null here; the adapter receives each listing through
        // setDirectoryEntities.
        directoryListAdapter = new DirectoryListAdapter(getApplicationContext(), directoryEntities);
        setListAdapter(directoryListAdapter);
        dirFileInfoTv = (TextView)findViewById(R.id.dir_file_info);
        rootPath = FileUtility.getSDCardRoot();
        getFileDir(rootPath);
    }

    private void getFileDir(String filePath) {
        focusPath = filePath;
        directoryEntities = new ArrayList<DirectoryEntity>();
        File f = new File(filePath);
        File[] files = f.listFiles();
        // Below the root, two navigation rows come first: back to the root and back to the parent.
        // For example, with root /sdcard and path /sdcard/Music/Rock, the label reads Rock and the
        // parent row points at /sdcard/Music.
        if (!f.getPath().equals(new File(rootPath).getPath())) {
            dirFileInfoTv.setText(focusPath.substring(focusPath.lastIndexOf(File.separator)+1));
            // entity type 1 = directory, 2 = file
            DirectoryEntity backToRoot = new DirectoryEntity(1, rootPath);
            backToRoot.setName(getString(R.string.back_to_root));
            backToRoot.setParentPath(rootPath);
            directoryEntities.add(backToRoot);

            DirectoryEntity backToParent = new DirectoryEntity(1, f.getParent());
            backToParent.setName(getString(R.string.back_to_parent));
            backToParent.setParentPath(f.getParent());
            directoryEntities.add(backToParent);
        }else{
            dirFileInfoTv.setText(R.string.sd_card);
        }
        // listFiles returns null when the path is not a directory or cannot be read, which leaves
        // only the navigation rows.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Folder mode leaves files out entirely, so only directories are listed.
                if (mode == FOLDER_MODE && file.isFile()) {
                    continue;
                }
                DirectoryEntity directoryEntity = null;
                if (file.isDirectory()) {
                    directoryEntity = new DirectoryEntity(1, file.getPath());
                } else {
                    directoryEntity = new DirectoryEntity(2, file.getPath());
                }
                directoryEntity.setParentPath(file.getParent());
                directoryEntities.add(directoryEntity);
            }
        }
        directoryListAdapter.setDirectoryEntities(directoryEntities);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        DirectoryEntity directoryEntity = directoryListAdapter.getItem(position);
        if (directoryEntity == null) {
            return;
        }
        File f = new File(directoryEntity.getFullName());
        // An unreadable entry shows permission_denied and changes nothing.
        if (f.canRead()) {
            if (f.isDirectory()) {
                getFileDir(directoryEntity.getFullName());
            }else{
                if (mode == FOLDER_MODE) {
                    Utility.showMessage(getApplicationContext(), R.string.directory_only);
                } else {
                    // In file mode a tapped file becomes the focus without leaving the current
                    // directory, and confirm then returns it.
                    focusPath = directoryEntity.getFullName();
                    dirFileInfoTv.setText(directoryEntity.getName());
                }
            }
        } else {
            Utility.showMessage(getApplicationContext(), R.string.permission_denied);
        }
    }

    public void confirm(View v) {
        File focusFile = new File(focusPath);
        // focusPath starts as the root directory, so confirming in FILE_MODE before choosing a
        // file shows file_only.
        if (focusFile.isDirectory() && mode == FILE_MODE) {
            Utility.showMessage(getApplicationContext(), R.string.file_only);
            return;
        }

        if (focusFile.isFile() && mode == FOLDER_MODE) {
            Utility.showMessage(getApplicationContext(), R.string.directory_only);
            return;
        }

        // The path is written onto the intent that launched this activity, and that intent is
        // returned as the result data.
        getIntent().putExtra("result", focusPath);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    public void cancel(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
