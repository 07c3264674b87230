/*
 * Lets the user walk the folder tree and pick one folder. onCreate wires the list and both
 * buttons, then calls showDirectory, which records the folder in the directory field and refills
 * the adapter. List clicks and createFolder also go through showDirectory, so directory always
 * matches the list on screen. The select button returns a file Uri of that folder, and
 * onSaveInstanceState stores its path so a recreated activity reopens it.
 */
package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import free.shams.tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.dialog.NewFolderDialogFragment;

/**
 * A folder browser: starts in the folder of extra "PATH_CHANGE" and returns the chosen folder as
 * the result's data.
 */
public class SelectDirectoryActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {

    private File directory;
    private TextView pathText;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_directory);
        pathText = findViewById(R.id.directory_path);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.directory_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        findViewById(R.id.new_folder_button).setOnClickListener(
                v -> new NewFolderDialogFragment().show(getSupportFragmentManager(), "new_folder"));
        findViewById(R.id.select_directory_button).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(directory)));
            finish();
        });

        // Saved state wins over the intent, so after recreation the folder last shown reopens
        // instead of the starting one. With neither, the external storage root is used.
        String path = savedInstanceState != null
                ? savedInstanceState.getString("PATH_CHANGE")
                : getIntent().getStringExtra("PATH_CHANGE");
        showDirectory(new File(path != null ? path
                : Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    private void showDirectory(File dir) {
        directory = dir;
        pathText.setText(dir.getAbsolutePath());
        List<String> names = new ArrayList<>();
        // listFiles returns null for a folder that cannot be read, which leaves only the ".."
        // entry.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        // Sorting comes before ".." is inserted, so that entry stays at the top. String order puts
        // upper case first, for example "Music" before "alarms".
        Collections.sort(names);
        // A root folder has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            names.add(0, "..");
        }
        adapter.clear();
        adapter.addAll(names);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = adapter.getItem(position);
        showDirectory("..".equals(name) ? directory.getParentFile() : new File(directory, name));
    }

    /**
     * Makes the folder inside the one shown and opens it.
     */
    public void createFolder(String name) {
        File folder = new File(directory, name);
        // mkdir is false when the folder already exists, so isDirectory lets an existing folder of
        // that name be opened instead of reported as an error.
        if (folder.mkdir() || folder.isDirectory()) {
            showDirectory(folder);
        } else {
            Toast.makeText(this, R.string.cannot_create_folder, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PATH_CHANGE", directory.getAbsolutePath());
    }
}
