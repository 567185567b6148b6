/*
 * Edits the media-store tags of one audio file. It finds the file's row by absolute path to fill
 * in title, artist, album, year and display name. On Save it writes the edited tags, together with
 * size, MIME type and duration, back to that row, then copies title and artist into
 * FragmentShowroom's static labels when they exist. The target file lives in a static field set by
 * newInstance, so every TagEditor instance shares it.
 */
package com.zalrefen.sing.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;
import com.zalrefen.sing.LantazoUtils;
import com.zalrefen.sing.view.FragmentShowroom;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class TagEditor extends DialogFragment {
    private static String TAG = "TAGEDITOR";
    /**
     * Static and set by newInstance rather than stored in the arguments; it must be set before the
     * dialog is built.
     */
    private static File mFile;

    /**
     * Bound in onCreateDialog; on Save, updateDB reads title, artist, album and year from these
     * fields.
     */
    EditText etTitle, etArtist, etAlbum, etYear, etGenre, etTrack, etEncodedBy;

    TextView tvFileName, etLocation;
    Button tagSave, tagCancel;
    public TagEditor() {}

    /**
     * Stores the file in the shared static field before returning the new instance.
     */
    public static TagEditor newInstance(File file) {
        TagEditor te = new TagEditor();
        mFile = file;
        return te;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_tag_editor, null);

        etTitle = (EditText) v.findViewById(R.id.tagEditorTitle);
        etArtist = (EditText) v.findViewById(R.id.tagEditorArtist);
        etAlbum = (EditText) v.findViewById(R.id.tagEditorAlbum);
        etYear = (EditText) v.findViewById(R.id.tagEditorDate);
        tvFileName = (TextView) v.findViewById(R.id.tagFileName);
        etLocation = (TextView) v.findViewById(R.id.tagEditorcLocation);
        tagSave = (Button) v.findViewById(R.id.tagSave);
        tagCancel = v.findViewById(R.id.tagCancel);

        tagSave.setOnClickListener(mTagEditorBtnClick);
        tagCancel.setOnClickListener(mTagEditorBtnClick);

        // Must run after the views are bound, because populateData writes into them.
        populateData();

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        builder.setView(v);
        return builder.create();
    }

    private View.OnClickListener mTagEditorBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A single listener serves both buttons by switching on the clicked view's id.
            switch (v.getId()) {
                case R.id.tagCancel:
                    dismiss(); break;
                case R.id.tagSave:
                    // updateDB dismisses the dialog itself, both on success and on a caught error,
                    // and the showroom labels are updated from the field text in either case.
                    updateDB(mFile.getAbsolutePath());
                    if (FragmentShowroom.saTitle != null)
                        FragmentShowroom.saTitle.setText(etTitle.getText().toString());
                    if (FragmentShowroom.saArtist != null)
                        FragmentShowroom.saArtist.setText(etArtist.getText().toString());
                    break;
                default: break;
            }
        }
    };

    /**
     * Columns fetched for the matching row; DATA is the absolute-path column that the selection
     * below filters on.
     */
    private String[] projection = new String[]{
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media._ID
    };

    private void populateData() {
        // The location label shows the app storage directory returned by LantazoUtils, not the
        // folder containing the file.
        File mTarget = LantazoUtils.getStorageDir(getContext());
        etLocation.setText(mTarget.getAbsolutePath());

        try {
            String path = mFile.getAbsolutePath();
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(mFile.getAbsolutePath());
            ContentResolver resolver = requireActivity().getContentResolver();
            // Selects rows whose _data equals the absolute path. If several rows match, sorting by
            // title means the first in title order fills the form.
            Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    "_data = ? ",
                    new String[] {path},
                    MediaStore.Audio.Media.TITLE + " ASC");

            // A null cursor or a cursor with no rows leaves the fields empty, and the dialog still
            // opens.
            if (c == null)
                return;

            if (c.getCount() == 0) {
                Log.e(TAG, "Failed to retrieve");
                c.close(); return;
            }

            c.moveToFirst();

            etTitle.setText(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            etArtist.setText(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            etAlbum.setText(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
            tvFileName.setText(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));

            etYear.setText(c.getString(c.getColumnIndex(MediaStore.Audio.Media.YEAR)));
            SimpleDateFormat format = new SimpleDateFormat("yy", Locale.US);
            c.close();
        } catch (NullPointerException nullex) {
            Log.e(TAG, "NPE " + nullex.getMessage());
        }
    }

    private void updateDB(String path) {
        try {
            String mime_type;
            // The MIME type is chosen by a case-sensitive extension check: "a.m4a" gives
            // audio/mp4a-latm, "a.wav" gives audio/wav, and anything else, including "a.MP3" or
            // "a.ogg", gives audio/mpeg.
            if(path.endsWith(".m4a"))
                mime_type = "audio/mp4a-latm";
            else if (path.endsWith(".wav"))
                mime_type = "audio/wav";
            else
                mime_type = "audio/mpeg";

            File file = new File(path);

            String displayName = FilenameUtils.getBaseName(path);
            // File.length() returns 0 for a file that does not exist, so size can be 0.
            long size = file.length();
            Long duration = LantazoUtils.getFileDuration(file);

            // Each tag is written exactly as typed, including empty strings, and the year is
            // stored as the field's text.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, path);
            values.put(MediaStore.Audio.Media.SIZE, size);
            values.put(MediaStore.Audio.Media.MIME_TYPE, mime_type);
            values.put(MediaStore.Audio.Media.ARTIST, etArtist.getText().toString());
            values.put(MediaStore.Audio.Media.TITLE, etTitle.getText().toString());
            values.put(MediaStore.Audio.Media.ALBUM, etAlbum.getText().toString());
            values.put(MediaStore.Audio.Media.YEAR, etYear.getText().toString());
            values.put(MediaStore.Audio.Media.DURATION, duration);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
            // getContentUriForPath chooses the internal or external audio table from the path, and
            // the DATA selection limits the update to rows with this exact path.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
            ContentResolver resolver = requireActivity().getContentResolver();
            resolver.update(uri,
                    values,
                    MediaStore.Audio.Media.DATA + " = ?",
                    new String[] {path});

            // The toast is shown whatever row count update returns, zero included.
            Toast.makeText(getActivity(),
                    "Media info updated!", Toast.LENGTH_LONG).show();

            dismiss();
        } catch (IllegalArgumentException argException) {
            Log.e(TAG, "IllegalArgumentException " + argException.getMessage());
            dismiss();
        } catch (NullPointerException nullException) {
            Log.e(TAG, "NullPointerException " + nullException.getMessage());
            dismiss();
        }

    }

}
