/*
 * Shows the closing thank-you screen. It inflates its layout, applies a font from the app's assets
 * to two text views, and may show a saved picture. newInstance stores text, position and language
 * as arguments, which onCreate reads into fields. The picture appears only when the
 * "lastscreenUrl" preference holds something other than "default" and lastscreen.png exists under
 * the PelleLia folder of external storage.
 */
package com.pellelia.cfs.fragments;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellelia.cfs.Globals;
import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;

import java.io.File;

public class ThankyouFragment extends Fragment {

    TextView thankyouText;
    Button audioButton;
    Button videoButton;
    Button nothanks;

    private String text;
    private int position;
    private String language;



    public ThankyouFragment() {
    }

    public static ThankyouFragment newInstance(String text, int position, String language) {
        ThankyouFragment f = new ThankyouFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("TEXT", text);
        args.putString("language", language);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            text = getArguments().getString("TEXT");
            position = getArguments().getInt("position");
            language = getArguments().getString("language");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.thankyou_layout, container, false);

        // The font is loaded from the assets each time the view is built.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/depot-medium.ttf");
        ((TextView)v.findViewById(R.id.thank_you_tv_1)).setTypeface(tf);
        ((TextView)v.findViewById(R.id.thank_you_tv_2)).setTypeface(tf);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference acts only as a switch: a missing key reads as "default" and shows
        // nothing, and its value is never used as the image path.
        if(!prefs.getString("lastscreenUrl", "default").equals("default")){
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The path is fixed: the external storage root plus "/PelleLia/lastscreen.png".
            // Parsing it as a Uri and taking getPath gives back that path for the File.
            Uri filePath = Uri.parse(root+"/PelleLia/lastscreen.png");
            File file = new File(filePath.getPath());
            // If the preference is set but the file is absent, the image view keeps the visibility
            // the layout gives it.
            if(file.exists()){
                ImageView customScreen = (ImageView) v.findViewById(R.id.custom_screen);
                // Decode at the high quality size first, then retry at the low one if memory runs
                // out. An OutOfMemoryError on the retry is not caught.
                try{
                    customScreen.setImageBitmap(Utility.decodeBitmap(file, Globals.IMAGE_HIGH_QUALITY_SIZE));
                }
                catch(OutOfMemoryError e){
                    customScreen.setImageBitmap(Utility.decodeBitmap(file, Globals.IMAGE_LOW_QUALITY_SIZE));
                }
                // The view is made visible only after a bitmap has been set.
                v.findViewById(R.id.custom_screen).setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

}
