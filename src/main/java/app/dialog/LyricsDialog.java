package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.zalrefen.sing.R;

public class LyricsDialog extends DialogFragment  {

    public interface LyricsListener {


        public void onLyricsPicked(String strLyrics);
    }

    private LyricsListener listener;

    private String lyrics;

    /**
     * The activity must implement LyricsListener or the cast throws ClassCastException. The lyrics
     * are kept in the arguments, so a fragment recreated by the framework still has them.
     */
    public static LyricsDialog newInstance(String strLyrics,Activity activity) {
        LyricsDialog dialog = new LyricsDialog();
        dialog.listener=(LyricsListener)activity;
        Bundle args = new Bundle();
        args.putString("lyrics", strLyrics);
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read again here: a recreated dialog gets the arguments and its new activity.
        lyrics = requireArguments().getString("lyrics");
        listener = (LyricsListener) requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                // Add action buttons
                .setPositiveButton("Pick", (dialog, id) -> onPickClicked(dialog, id))
                .setNegativeButton("Cancel", (dialog, id) -> onCancelClicked(dialog, id));

        // Setup the UI
        LayoutInflater inflater =  requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_show_lyrics, null);
        WebView lyricsView = view.findViewById(R.id.showlyrics);
        // Lyrics are rendered as HTML, where newlines collapse, so each one becomes a break;
        // "a\nb" becomes "a<br/>b". Other markup in the lyrics is rendered too.
        lyricsView.loadDataWithBaseURL("", lyrics.replaceAll("\\n","<br/>"), "text/html", "UTF-8", null);
        builder.setView(view);

        setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        return builder.create();
    }

    private void onPickClicked(DialogInterface dialog, int id) {
        // Hands back the same text given to newInstance, unchanged.
        listener.onLyricsPicked(lyrics);
    }

    private static void onCancelClicked(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

}
