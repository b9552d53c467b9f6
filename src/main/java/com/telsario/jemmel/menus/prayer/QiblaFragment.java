package com.telsario.jemmel.menus.prayer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telsario.jemmel.R;

import java.lang.reflect.Field;

/**
 * A compass that turns the dial image against the device heading, read from the orientation
 * sensor.
 */
public class QiblaFragment extends Fragment implements SensorEventListener {

    /** The image view for the compass */
    private ImageView ivCompass;
    private ImageView ivFrame;
    private ImageView ivBackground;

    /**
     * degree of compass rotate
     */
    private float currentDegree = 0f;
    private SensorManager mSensorManager;

    double arrowStarting;

    public QiblaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_adhan_qibla, null);
        // This starting offset is replaced by the negated heading on the first sensor event.
        arrowStarting = -54.41060773505423;
        ivCompass = view.findViewById(R.id.iv_compass);
        ivFrame = view.findViewById(R.id.iv_frame);
        ivBackground = view.findViewById(R.id.iv_background);

        // The sensor manager is kept so that onResume can register and onPause can unregister this
        // listener as a pair.
        mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ivBackground.setImageResource(R.drawable.background);
        Glide.with(this).load(R.drawable.compass).fitCenter().
                diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(ivCompass);
        Glide.with(this).load(R.drawable.frame).fitCenter().
                diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(ivFrame);

    }

    @Override
    public void onResume() {
        super.onResume();

        // for the system's orientation sensor registered listeners
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(
                        Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop the listener
        mSensorManager.unregisterListener(this);
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        // get the angle around the z-axis rotated
        float degree= Math.round(event.values[0]);
        // The end angle equal to -degree that lies nearest the current one, so that crossing
        // north (359 to 0) turns the dial a degree and not a whole turn back.
        float end = currentDegree + ((-degree - currentDegree) % 360 + 540) % 360 - 180;
        // create a rotation animation (reverse turn degree degrees)
        RotateAnimation ra = new RotateAnimation(
                currentDegree,
                end,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        // how long the animation will take place
        ra.setDuration(210);

        // keep the final rotation after the animation ends
        ra.setFillAfter(true);

        // Start the animation
        ivCompass.startAnimation(ra);
        // The end angle is kept so the next animation starts where this one stopped. Without it,
        // each event would snap back to 0 before rotating.
        currentDegree = end;
        arrowStarting = -degree;

    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Same reflective reset of the private child fragment manager as used on detach
            // elsewhere. A missing field becomes a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
