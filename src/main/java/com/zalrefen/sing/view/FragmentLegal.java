package com.zalrefen.sing.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalrefen.sing.R;

/**
 * This fragment is part of Help category. Shows User Interface to display legal and copyright information
 */

public class FragmentLegal extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.legal,
                container, false);
        WebView wv;
        // Get the web view
        wv = (WebView) view.findViewById(R.id.webViewCopyrightInfo);
        final FloatingActionButton backButton = (FloatingActionButton) view.findViewById(R.id.backfromLegal);
        // The page is a literal HTML string given with MIME type text/html and UTF-8 encoding, so
        // no network or file load is needed to render it.
        wv.loadData("<html><body><h4>Legal and Copyright </h4>" +
                "<p> Welcome to LantaZo!. Thank you downloading our app. We hope you love our application." +
                " We would appreciate your feedback. We wish you great luck discovering your passion<p>" +
                "<h4>User Permission </h4>" +
                "<p> LantaZo need your permission to do things like audio processing on your recording." +
                " You give us permissions to our affiliate and trusted third parties we work with</p>" +
                "<h4>Software Licenses </h4>" +
                "<p>LantaZo fetch lyrics from http://www.chartlyrics.com  <br> " +
                "For more details, please visit <br> http://www.chartlyrics.com </p>" +
                "</body></html>", "text/html", "UTF-8");

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // popBackStack reverses only the most recent back-stack transaction.
                // getFragmentManager() is null once the fragment has detached, and the check skips
                // that case.
                if (getFragmentManager() != null) getFragmentManager().popBackStack();
            }
        });

        // Return the view
        return view;
    }


}
