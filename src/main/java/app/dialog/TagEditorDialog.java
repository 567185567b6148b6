/*
 * Edits the title, artist, album and year that MediaStore holds for one audio file. onCreateDialog
 * takes the file from the arguments, finds the views and fills them through loadMetadata, which
 * looks up the row by its DATA path. Save writes the fields back through a ContentResolver update
 * matched on that path and copies title and artist into VoiceResultFragment's static views; Cancel
 * dismisses. The file reaches loadMetadata and the Save handler only through the static
 * currentFile.
 */
package app.dialog;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

import java.io.File;

import app.favorites.VoiceResultFragment;
import app.lantazo.util.AppUtils;
import org.apache.commons.io.FilenameUtils;

public class TagEditorDialog extends DialogFragment {

    EditText titleField, artistField, albumField,yearField;
    TextView locationView,fileNameView;
    Button saveButton, cancelButton;

    /**
     * Static, so every instance shares it; each newInstance call overwrites it, and any open
     * editor loads and saves the most recently passed file. The file also rides in the arguments,
     * from which a dialog restored after its process was gone sets it again.
     */
    private static File currentFile;
    private static String logTag = "TAGEDITOR";

    public static TagEditorDialog newInstance(File file){
        TagEditorDialog editor = new TagEditorDialog();
        currentFile =file;
        Bundle args = new Bundle();
        args.putSerializable("file", file);
        editor.setArguments(args);
        return  editor;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reading the arguments here makes the static file match this instance before loadMetadata
        // and any later Save use it.
        currentFile = (File) requireArguments().getSerializable("file");
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());
        LayoutInflater inflater =
                getActivity().getLayoutInflater();

        View contentView = inflater.inflate(R.layout.dialog_tag_editor, null);

        titleField = (EditText) contentView.findViewById(R.id.tagEditorTitle);
        artistField = (EditText) contentView.findViewById(R.id.tagEditorArtist);
        albumField = (EditText) contentView.findViewById(R.id.tagEditorAlbum);
        yearField = (EditText) contentView.findViewById(R.id.tagEditorDate);
        fileNameView  =(TextView) contentView.findViewById(R.id.tagFileName);
        locationView = (TextView) contentView.findViewById(R.id.tagEditorcLocation);
        saveButton = (Button) contentView.findViewById(R.id.tagSave);
        cancelButton = (Button) contentView.findViewById(R.id.tagCancel);

        saveButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);

        // Must follow the findViewById calls, since loadMetadata writes into those fields.
        loadMetadata();
        // Skipped when getDialog() or its window is null.
        if (getDialog()!=null && getDialog().getWindow()!=null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        builder.setView(contentView);

        return builder.create();
    }

    private View.OnClickListener buttonListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            switch(view.getId()){
                case R.id.tagCancel:
                    dismiss();
                    break;

                case R.id.tagSave:
                    // saveMetadata dismisses on success and on both exceptions it catches. The
                    // EditText objects stay readable after that, so the copies below still see
                    // what was entered. The null checks skip VoiceResultFragment views that are
                    // not set.
                    saveMetadata(currentFile.getAbsolutePath());
                    if (VoiceResultFragment.trackTitleView!=null)
                    VoiceResultFragment.trackTitleView.setText(titleField.getText().toString());
                    if (VoiceResultFragment.trackArtistView!=null)
                    VoiceResultFragment.trackArtistView.setText(artistField.getText().toString());
                    break;
            }
        }
    };

    private void loadMetadata(){

        // The location label shows the app directory, not the directory of the edited file.
        File appDir = AppUtils.getAppDir(getContext());

        locationView.setText(appDir.getAbsolutePath());

        try{

            String loc = currentFile.getAbsolutePath();

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(currentFile.getAbsolutePath());
            ContentResolver cr = requireActivity().getContentResolver();


            // Matches rows in the external audio table whose DATA equals the absolute path
            // exactly, sorted by title. Only the first row is used if several match.
            Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, metadataColumns,
                    MediaStore.Audio.Media.DATA + " = ? ",
                    new String[]{loc},
                    MediaStore.Audio.Media.TITLE + " ASC");
            // With a null cursor the fields are left as inflated.
            if(cursor == null){
                return;
            }
            if(cursor.getCount() == 0){
                Log.e(logTag, "Failed to retrieve");
                if (cursor!=null)
                    cursor.close();
                return;
            }

            cursor.moveToFirst();

            // All five columns read here are in metadataColumns, so getColumnIndex does not return
            // -1.
            titleField.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            artistField.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            albumField.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
            fileNameView.setText( cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
            yearField.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR)));
            cursor.close();
        }catch(NullPointerException ex){
            Log.e(logTag, "NPE " +ex.getMessage());
        }
    }

    private void saveMetadata(String loc) {
        try {
            String mimeType = "audio/mpeg";
            // Chosen by case-sensitive suffix: "a.m4a" gives audio/mp4a-latm and "a.wav" gives
            // audio/wav. Anything else stays audio/mpeg, including "a.WAV".
            if (loc.endsWith(".m4a")) {
                mimeType = "audio/mp4a-latm";
            } else if (loc.endsWith(".wav")){
                mimeType = "audio/wav";
            }
            File file = new File(loc);
            FilenameUtils.getBaseName(loc);

            // File.length() returns 0 for a file that does not exist.
            long fileSize  = file.length();
            Long duration  = AppUtils.getAudioDurationMs(file);


            ContentValues values = new ContentValues();
            // DATA is written back unchanged and is also used in the where clause, so the update
            // targets rows with this exact path.
            values.put(MediaStore.MediaColumns.DATA, loc);
            values.put(MediaStore.Audio.Media.SIZE, fileSize);
            values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.Media.ARTIST, artistField.getText().toString());
            values.put(MediaStore.Audio.Media.TITLE, titleField.getText().toString());
            values.put(MediaStore.Audio.Media.ALBUM, albumField.getText().toString());
            values.put(MediaStore.Audio.Media.YEAR, yearField.getText().toString());
            values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
            values.put(MediaStore.Audio.Media.IS_MUSIC, Boolean.TRUE);


            // getContentUriForPath picks the external or internal audio table depending on whether
            // the path lies on external storage.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(loc);

            requireActivity().getContentResolver().update(uri,values,  MediaStore.MediaColumns.DATA + " = ?", new String[]{loc});
            Toast.makeText(getActivity(), "Media info updated!", Toast.LENGTH_LONG).show();

            dismiss();

        } catch(IllegalArgumentException ex){
            // Both caught exceptions are logged and close the dialog, just as success does. Other
            // exceptions propagate to the click handler.
            Log.e(logTag, "IllegalArgumentException " +ex.getMessage());
            dismiss();
        } catch(NullPointerException ex){
            Log.e(logTag, "NullPointerException " +ex.getMessage());
            dismiss();
        }
    }


    /**
     * Instance field initializers run during construction, so this projection exists before
     * onCreateDialog calls loadMetadata.
     */
    private String[] metadataColumns = new String[] {
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media._ID};
}
