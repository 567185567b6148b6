package app.favorites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalrefen.sing.R;

public class LegalFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.legal, container, false);

        WebView webViewCopyRightInfo = view.findViewById(R.id.webViewCopyrightInfo);

        FloatingActionButton backButton = view.findViewById(R.id.backfromLegal);

        // loadData renders the inline HTML with the text/html type and UTF-8 encoding. Nothing is
        // fetched over the network, and the addresses in the text are plain text rather than
        // anchors.
        webViewCopyRightInfo.loadData("<html><body><h4>Legal and Copyright </h4>" +
                "<p> Welcome to LantaZo!. Thank you downloading our app. We hope you love our application. We would appreciate your feedback. We wish you great luck discovering your passion" +
                "<p><h4>User Permission </h4>" +
                "<p> LantaZo need your permission to do things like audio processing on your recording. You give us permissions to our affiliate and trusted third parties we work with</p>" +
                "<h4>Software Licenses </h4>" +
                "<p>LantaZo fetch lyrics from http://www.chartlyrics.com  <br>" +
                " For more details, please visit <br>" +
                " http://www.chartlyrics.com </p>" +
                "</body></html>", "text/html", "UTF-8");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When getFragmentManager() returns null the back button does nothing.
                if (getFragmentManager() != null) {
                    // popBackStack undoes the newest back-stack entry, such as the replace the
                    // help screen made under FRG_LEGAL to open this fragment.
                    getFragmentManager().popBackStack();
                }
            }
        });

        return view;
    }
}
