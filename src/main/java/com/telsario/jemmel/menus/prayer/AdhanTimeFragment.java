/*
 * Shows today's five prayer times and counts down to the next one, refreshing once a minute.
 * execute() computes the times through PrayTime for fixed coordinates, fills the labels, and then
 * picks the first prayer whose clock time has not passed. It sets the banner and the remaining
 * time for that prayer, and after isha it counts down to tomorrow's fajr. It runs from
 * onActivityCreated and onResume, and also from a time-tick receiver that lives between onStart
 * and onStop.
 */
package com.telsario.jemmel.menus.prayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telsario.jemmel.R;
import com.telsario.jemmel.utils.Helper;
import com.telsario.jemmel.utils.PrayTime;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class AdhanTimeFragment extends Fragment {

    TextView tvTimeFajr;
    TextView tvTimeDhuhr;
    TextView tvTimeAsr;
    TextView tvTimeMaghrib;
    TextView tvTimeIsha;
    TextView tvDateToday;
    TextView tvNextAdhan;
    TextView tvAdhanTime;
    TextView tvTimeLeft;
    BroadcastReceiver broadcastReceiver;
    ImageView ivBanner;

    public AdhanTimeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_adhan_time, null);
        ivBanner = view.findViewById(R.id.iv_banner);
        tvTimeFajr = view.findViewById(R.id.tv_fajr_time);
        tvTimeDhuhr = view.findViewById(R.id.tv_dhuhr_time);
        tvTimeAsr = view.findViewById(R.id.tv_asr_time);
        tvTimeMaghrib = view.findViewById(R.id.tv_maghrib_time);
        tvTimeIsha = view.findViewById(R.id.tv_isha_time);
        tvDateToday = view.findViewById(R.id.tv_date_today);
        tvNextAdhan = view.findViewById(R.id.tv_next_adhan);
        tvAdhanTime = view.findViewById(R.id.tv_adhan_time);
        tvTimeLeft = view.findViewById(R.id.tv_time_left);
        return view;
    }

    /**
     * Must run only while the views exist and the fragment is attached, because it writes to the
     * text views and calls getString and getActivity.
     */
    public void execute() {
        Date today = new Date();
        // The same two coordinates are used again for tomorrow's computation in the after-isha
        // branch, so both places must change together.
        PrayTime prayers = new PrayTime(35.61832955, 10.76012737, today);

        String fajr = prayers.getFajr();
        String dhuhr = prayers.getDhuhr();
        String asr = prayers.getAsr();
        String maghrib = prayers.getMaghrib();
        String isha = prayers.getIsha();

        tvTimeFajr.setText(fajr);
        tvTimeDhuhr.setText(dhuhr);
        tvTimeAsr.setText(asr);
        tvTimeMaghrib.setText(maghrib);
        tvTimeIsha.setText(isha);
        String todayStr = Helper.getStringFromDate(today, getString(R.string.time_format));
        tvDateToday.setText(todayStr);
        String currentTimeStr = Helper.getStringFromDate(today, "HH:mm");

        // Times become comparable integers once the colon is removed, for example "14:30" becomes
        // 1430 and "04:15" becomes 415. This only holds when every string is in zero-padded HH:mm
        // form.
        int currentTime = Integer.parseInt(currentTimeStr.replace(":", ""));
        int fajr_time = Integer.parseInt(fajr.replace(":",""));
        int dhuhr_time = Integer.parseInt(dhuhr.replace(":","")) ;
        int asr_time = Integer.parseInt(asr.replace(":",""));
        int maghrib_time = Integer.parseInt(maghrib.replace(":",""));
        int isha_time = Integer.parseInt(isha.replace(":",""));

        // The chain stops at the first prayer at or after now. When the time equals the prayer
        // exactly, the prayer_time message replaces the hours-and-minutes countdown.
        if(currentTime <= fajr_time) {
            tvNextAdhan.setText(getString(R.string.fajr));
            setImageBanner(R.drawable.adhan_fajr);
            tvAdhanTime.setText(fajr);
            int[] hoursleft = Helper.differenceTwoDates(currentTimeStr, fajr);
            if(currentTime < fajr_time) {
                tvTimeLeft.setText(hoursleft[0] + getActivity().getString(R.string.hours) + " " + hoursleft[1] + getActivity().getString(R.string.minutes));
            } else {
                tvTimeLeft.setText(getString(R.string.prayer_time_fajr));
            }
        } else if(currentTime <= dhuhr_time) {
            tvNextAdhan.setText(getString(R.string.dhuhr));
            setImageBanner(R.drawable.adhan_dhohr);
            tvAdhanTime.setText(dhuhr);
            int[] hoursleft = Helper.differenceTwoDates(currentTimeStr, dhuhr);
            if(currentTime < dhuhr_time) {
                tvTimeLeft.setText(hoursleft[0] + getActivity().getString(R.string.hours) + " " + hoursleft[1] + getActivity().getString(R.string.minutes));
            } else {
                tvTimeLeft.setText(getString(R.string.prayer_time_dhuhr));
            }
        } else if(currentTime <= asr_time) {
            tvNextAdhan.setText(getString(R.string.asr));
            setImageBanner(R.drawable.adhan_asr);
            tvAdhanTime.setText(asr);
            int[] hoursleft = Helper.differenceTwoDates(currentTimeStr, asr);
            if(currentTime < asr_time) {
                tvTimeLeft.setText(hoursleft[0] + getActivity().getString(R.string.hours) + " " + hoursleft[1] + getActivity().getString(R.string.minutes));
            } else {
                tvTimeLeft.setText(getString(R.string.prayer_time_asr));
            }
        } else if(currentTime <= maghrib_time) {
            tvNextAdhan.setText(getString(R.string.maghrib));
            setImageBanner(R.drawable.adhan_maghreb);
            tvAdhanTime.setText(maghrib);
            int[] hoursleft = Helper.differenceTwoDates(currentTimeStr, maghrib);
            if(currentTime < maghrib_time) {
                tvTimeLeft.setText(hoursleft[0] + getActivity().getString(R.string.hours) + " " + hoursleft[1] + " MINS " );
            } else {
                tvTimeLeft.setText(getString(R.string.prayer_time_maghrib));
            }
        } else
        if(currentTime <= isha_time) {
            tvNextAdhan.setText(getString(R.string.isha));
            setImageBanner(R.drawable.adhan_isha);
            tvAdhanTime.setText(isha);
            int[] hoursleft = Helper.differenceTwoDates(currentTimeStr, isha);
            if(currentTime < isha_time) {
                tvTimeLeft.setText(hoursleft[0] + getActivity().getString(R.string.hours) + " " + hoursleft[1] + " MINS " );
            } else {
                tvTimeLeft.setText(getString(R.string.prayer_time_isha));
            }
        } else {
            // after isha: count down to tomorrow's fajr
            tvNextAdhan.setText(getString(R.string.fajr));
            setImageBanner(R.drawable.adhan_fajr);
            // Adding one day through Calendar carries correctly across month and year ends before
            // tomorrow's times are computed.
            Calendar c = Calendar.getInstance();
            c.setTime(today);
            c.add(Calendar.DATE, 1);
            Date tomorrow = c.getTime();
            prayers = new PrayTime(35.61832955, 10.76012737, tomorrow);
            fajr = prayers.getFajr();
            tvAdhanTime.setText(fajr);
            // The time left is (now to midnight) plus tomorrow's fajr clock time. For example, at
            // 22:30 with fajr at 04:15, this gives (1+4)*60 + (30+15) = 345 minutes, shown as "5
            // HRS 45 MINS".
            int[] hoursleft = Helper.differenceTwoDates(currentTimeStr, "24:00");

            // Substrings 0–2 and 3–5 read fajr's hours and minutes, which requires two-digit
            // hours. The minute sum may exceed 59, and the later /60 and %60 bring it back into
            // range.
            int mins = (hoursleft[0] +Integer.parseInt(fajr.substring(0,2))) * 60 + (hoursleft[1] +Integer.parseInt(fajr.substring(3,5)));

            tvTimeLeft.setText(mins/60 + " HRS " + mins%60 + " MINS");
        }
    }

    /**
     * Every banner goes through Glide with full disk caching, scaled to fit the view.
     */
    private void setImageBanner(int resource) {
        Glide.with(this).load(resource)
                .fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(ivBanner);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first fill happens once the views are bound. onResume repeats it so the labels are
        // current when the screen returns.
        execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // ACTION_TIME_TICK is sent by the system each minute, and it can only be received through
        // a receiver registered at runtime like this one. On each tick execute() recomputes the
        // countdown.
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                   execute();
                }
            }
        };
        // A new receiver is created on every onStart and the field keeps only the latest one,
        // which the matching onStop unregisters.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private field mChildFragmentManager through
            // reflection. If that field does not exist or cannot be set, every detach ends in a
            // RuntimeException.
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
