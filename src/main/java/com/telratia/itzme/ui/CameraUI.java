/*
 * Small untitled dialog offering two choices, camera or an existing image. A tap reports
 * TYPE_CAMERA or TYPE_IMAGE to the host activity through CameraUIListener and then closes the
 * dialog.
 */
package com.telratia.itzme.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telratia.itzme.R;

public class CameraUI extends DialogFragment {
    
    /**
     * These are the values passed to OnItemSelected, so the host tells the two choices apart by
     * these numbers.
     */
    public final static int TYPE_CAMERA = 1330;
    
    public final static int TYPE_IMAGE = 1331;
    
    public static CameraUI newInstance() {
        return new CameraUI();
    }
    
    ImageView btnCamera, btnPicture;
    
    CameraUIListener mActivity;
    
    public static interface CameraUIListener {
        void OnItemSelected(int Type);
    }
    
    @Override
    public void onAttach(Activity activity) {
        // The host must implement CameraUIListener. Otherwise the cast fails silently, the field
        // stays null, and a tap throws a NullPointerException.
        try {
            mActivity = (CameraUIListener) activity;
        } catch (ClassCastException e) {
        }
        super.onAttach(activity);
    }
    
    @Override
    public void onDetach() {
        // Cleared so the dialog holds no reference to an activity it is no longer attached to.
        mActivity = null;
        super.onDetach();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.f_camera_ui, container, false);
        btnCamera = (ImageView) vw.findViewById(R.id.imageView1);
        btnPicture = (ImageView) vw.findViewById(R.id.imageView2);
        return vw;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has found both image views.
        btnCamera.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mActivity.OnItemSelected(TYPE_CAMERA);
                dismiss();
            }
        });
        
        btnPicture.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mActivity.OnItemSelected(TYPE_IMAGE);
                dismiss();
            }
            
        });
    }
}
