/*
 * Shows one day of COVID figures from a Firebase Realtime Database whose root children are keyed
 * by date in yyyy-MM-dd form. Previous and next buttons move between days, and tappable tiles open
 * a column chart of one figure's full history. onActivityCreated attaches a value listener to the
 * root; each delivery picks today's node, or the last child iterated if today's is missing, fills
 * the views through fillInformation and rebuilds seven date-to-count maps bound to the tiles.
 * fillInformation points the previous and next buttons at neighbouring dates and reuses the same
 * snapshot rather than reading again. onDestroyView removes the listener that onActivityCreated
 * saved.
 */
package com.telsario.jemmel.menus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.menus.covid.PreviewColumnChartActivity;
import com.telsario.jemmel.menus.covid.SignupVaccinationPopup;
import com.telsario.jemmel.utils.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CovidFragment extends Fragment{
    private Button btnSignUp;

    private Button btnNext;
    private Button btnPrev;

    private TextView tvNbRecoveries;
    private TextView tvNbNewCases;
    private TextView tvNbNewDeaths;
    private TextView tvNbActiveCases;
    private TextView tvNbFreeBeds;
    private TextView tvNbFirstDose;
    private TextView tvNbSecondDose;


    private ProgressBar pbPercent;
    private TextView tvPercent;
    private TextView tvDate;

    private DatabaseReference databaseReference;
    private ValueEventListener valueEventListener;

    private RelativeLayout rlNbRecoveries;
    private RelativeLayout rlNbNewCases;
    private RelativeLayout rlNbNewDeaths;
    private RelativeLayout rlNbActiveCases;
    private RelativeLayout rlNbFreeBeds;
    private RelativeLayout rlNbFirstDose;
    private RelativeLayout rlNbSecondDose;


    /**
     * Parses and formats the date keys; root keys must follow this exact pattern, or lookups for
     * today and for the next or previous day find nothing.
     */
    private SimpleDateFormat dateFormatFirebase = new SimpleDateFormat("yyyy-MM-dd");

    private ProgressBar pbLoading;

    /**
     * KEY_HISTORY carries a HashMap from date key to count, and KEY_TITLE carries the string
     * resource id of the chart's title.
     */
    public static final String KEY_HISTORY = "history";
    public static final String KEY_TITLE = "title";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v  = inflater.inflate(R.layout.fragment_covid, container, false);
        btnSignUp = v.findViewById(R.id.btn_signup_vaccine);
        btnNext = v.findViewById(R.id.btn_next);
        btnPrev = v.findViewById(R.id.btn_prev);

        tvNbRecoveries = v.findViewById(R.id.tv_nb_rec);
        tvNbNewCases = v.findViewById(R.id.tv_nb_nv);
        tvNbNewDeaths = v.findViewById(R.id.tv_nb_dc);
        tvNbActiveCases = v.findViewById(R.id.tv_nb_ac);
        tvNbFreeBeds = v.findViewById(R.id.tv_nb_bed);
        tvPercent = v.findViewById(R.id.percent_tv);
        tvDate = v.findViewById(R.id.tv_date);

        tvNbFirstDose = v.findViewById(R.id.tv_nb_first);
        tvNbSecondDose = v.findViewById(R.id.tv_nb_second);

        pbPercent = v.findViewById(R.id.percent_pb);
        pbLoading = v.findViewById(R.id.progressBar_mini);

        // Tile containers; their click listeners are set only in onDataChange, so taps do nothing
        // until the first data arrives.
        rlNbRecoveries = v.findViewById(R.id.ll_topleft);
        rlNbNewCases = v.findViewById(R.id.ll_topright);
        rlNbNewDeaths = v.findViewById(R.id.ll_bottomleft);
        rlNbActiveCases = v.findViewById(R.id.ll_bottomright);
        rlNbFreeBeds = v.findViewById(R.id.ll_bottom);
        rlNbFirstDose = v.findViewById(R.id.ll_bottombottomleft);
        rlNbSecondDose = v.findViewById(R.id.ll_bottombottomright);

        return v;
    }

    /**
     * Renders the node under key m_date. Every day node must hold all eight fields: for a missing
     * one getValue() returns null and toString throws NullPointerException.
     */
    private void fillInformation(DataSnapshot parent, String m_date){
        DataSnapshot child = parent.child(m_date);

        String ac = child.child("nb_cas_actifs").getValue().toString();
        String dc = child.child("nb_deces").getValue().toString();
        String bed = child.child("nb_lits_libres").getValue().toString();
        String nv = child.child("nb_nouveaux_cas").getValue().toString();
        String rec = child.child("nb_recuperations").getValue().toString();
        String tot = child.child("nb_total_lits").getValue().toString();
        String first = child.child("nb_premiere_dose").getValue().toString();
        String second = child.child("nb_deuxieme_dose").getValue().toString();

        tvNbActiveCases.setText(ac);
        tvNbNewDeaths.setText(dc);
        tvNbNewCases.setText(nv);
        tvNbRecoveries.setText(rec);
        tvNbFreeBeds.setText(bed+ "/" + tot);
        // Free beds as a share of the total, truncated toward zero: bed 30 of tot 120 gives
        // 30*100/120 = 25, shown as "25%"; 7 of 9 gives 77.7…, shown as 77.
        int percent = (int)((Double.parseDouble(bed)*100)/Double.parseDouble(tot));
        tvPercent.setText(percent+"%");
        pbPercent.setProgress(percent);
        tvNbFirstDose.setText(first);
        tvNbSecondDose.setText(second);
        // cal holds the parsed day when parsing succeeds; on ParseException it keeps the current
        // time, so the neighbour lookups below then search around today instead.
        Calendar cal = Calendar.getInstance();
        try {
            Date date = dateFormatFirebase.parse(m_date);
            cal.setTime(date);
            // Label is the localized day name followed by the date as dd/MM/yyyy.
            tvDate.setText(Helper.getDayName(getContext(),date) + " " + Helper.getStringFromDate(date, "dd/MM/yyyy"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Calendar carries over month and year, so the last day of a month moves to the first of
        // the next.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        String m_next_day = dateFormatFirebase.format(cal.getTime());
        boolean has_child = parent.hasChild(m_next_day);

        // The button shows only if that key exists; its listener captures parent, so a tap
        // re-renders the neighbour from this same snapshot.
        if(has_child) {
            btnNext.setVisibility(View.VISIBLE);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fillInformation(parent,m_next_day);
                }
            });
        }
        else{
            btnNext.setVisibility(View.GONE);
        }

        // cal is one day ahead of m_date here, so subtracting two lands one day before it: from
        // day D, the step above gave D+1 and this gives D-1.
        cal.add(Calendar.DAY_OF_MONTH, -2);
        String m_prev_day = dateFormatFirebase.format(cal.getTime());
        has_child = parent.hasChild(m_prev_day);

        if(has_child){
            btnPrev.setVisibility(View.VISIBLE);
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fillInformation(parent,m_prev_day);
                }
            });
        }
        else{
            btnPrev.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)getActivity()).setTitle(getString(R.string.menu_covid));

        // The spinner stays until the first delivery or a cancellation.
        pbLoading.setVisibility(View.VISIBLE);
        Calendar cal = Calendar.getInstance();
        // Today's key follows the device clock and time zone.
        String m_date = dateFormatFirebase.format(cal.getTime());

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance("https://stats-project.firebaseio.example/");
        // The root reference makes each snapshot the whole date tree, which the history loop below
        // needs.
        databaseReference = firebaseDatabase.getReference();

        // This listener receives the whole root tree and runs again on every change, rebuilding
        // the display and the history maps each time, until the view is destroyed.
        valueEventListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // An empty root skips the display, but the code below still hides the spinner and
                // binds the tiles to empty maps.
                if(snapshot.exists() && snapshot.hasChildren()) {
                    DataSnapshot currentSnapshot = null;

                    // When today is absent, the loop overwrites currentSnapshot on each child and
                    // ends at the last one iterated; hasChildren guarantees it is not null.
                    if(snapshot.hasChild(m_date)){
                        currentSnapshot = snapshot.child(m_date);
                    } else{
                        for(DataSnapshot d : snapshot.getChildren()){
                            currentSnapshot = d;
                        }
                    }
                //Get current day information

                    fillInformation(snapshot,currentSnapshot.getKey());
                }
                //Hide loading wheel for number
                pbLoading.setVisibility(View.GONE);

                //Instantiate history of numbers
                HashMap<String,Integer> historyRecoveries = new HashMap<>();
                // New maps are built on every delivery, and each tile listener captures its own
                // map, so a tap always sends the latest figures.
                HashMap<String,Integer> historyNewCases = new HashMap<>();
                HashMap<String,Integer> historyNewDeaths = new HashMap<>();
                HashMap<String,Integer> historyActiveCases = new HashMap<>();
                HashMap<String,Integer> historyFreeBeds = new HashMap<>();
                HashMap<String,Integer> historyFirstDose = new HashMap<>();
                HashMap<String,Integer> historySecondDose = new HashMap<>();

                //Loop through history
                for (DataSnapshot child : snapshot.getChildren()) {
                    // Each root child adds its key to all seven maps; Integer.valueOf needs
                    // whole-number values, so a value such as "12.5", or a missing field, throws.
                    historyRecoveries.put(child.getKey(),Integer.valueOf(child.child("nb_recuperations").getValue().toString()));
                    historyNewCases.put(child.getKey(),Integer.valueOf(child.child("nb_nouveaux_cas").getValue().toString()));
                    historyNewDeaths.put(child.getKey(),Integer.valueOf(child.child("nb_deces").getValue().toString()));
                    historyActiveCases.put(child.getKey(),Integer.valueOf(child.child("nb_cas_actifs").getValue().toString()));
                    historyFreeBeds.put(child.getKey(),Integer.valueOf(child.child("nb_lits_libres").getValue().toString()));
                    historyFirstDose.put(child.getKey(),Integer.valueOf(child.child("nb_premiere_dose").getValue().toString()));
                    historySecondDose.put(child.getKey(),Integer.valueOf(child.child("nb_deuxieme_dose").getValue().toString()));

                }

                //Return history values to intents for history view
                rlNbRecoveries.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The map goes in as a Serializable extra beside the title's resource id;
                        // the other six tiles repeat this with their own map and title.
                        Intent intent = new Intent(getContext(), PreviewColumnChartActivity.class);
                        intent.putExtra(KEY_HISTORY, historyRecoveries);
                        intent.putExtra(KEY_TITLE,R.string.tv_rec);
                        startActivity(intent);
                    }
                });

                rlNbNewCases.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), PreviewColumnChartActivity.class);
                        intent.putExtra(KEY_HISTORY, historyNewCases);
                        intent.putExtra(KEY_TITLE,R.string.tv_nv);
                        startActivity(intent);
                    }
                });

                rlNbNewDeaths.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), PreviewColumnChartActivity.class);
                        intent.putExtra(KEY_HISTORY, historyNewDeaths);
                        intent.putExtra(KEY_TITLE,R.string.tv_dc);
                        startActivity(intent);
                    }
                });

                rlNbActiveCases.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), PreviewColumnChartActivity.class);
                        intent.putExtra(KEY_HISTORY, historyActiveCases);
                        intent.putExtra(KEY_TITLE,R.string.tv_ac);
                        startActivity(intent);
                    }
                });

                rlNbFreeBeds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), PreviewColumnChartActivity.class);
                        intent.putExtra(KEY_HISTORY, historyFreeBeds);
                        intent.putExtra(KEY_TITLE,R.string.tv_bed);
                        startActivity(intent);
                    }
                });

                rlNbFirstDose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), PreviewColumnChartActivity.class);
                        intent.putExtra(KEY_HISTORY, historyFirstDose);
                        intent.putExtra(KEY_TITLE,R.string.tv_first_dose);
                        startActivity(intent);
                    }
                });

                rlNbSecondDose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), PreviewColumnChartActivity.class);
                        intent.putExtra(KEY_HISTORY, historySecondDose);
                        intent.putExtra(KEY_TITLE,R.string.tv_second_dose);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On cancellation only the spinner is hidden; views keep their earlier text, and
                // tiles stay unbound if no data was ever delivered.
                pbLoading.setVisibility(View.GONE);
            }
        });

        //Open Vaccine Signup Popup
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is created on each tap and shown under the tag "Signup".
                SignupVaccinationPopup signup = new SignupVaccinationPopup();
                signup.show(getFragmentManager(),"Signup");
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops deliveries once the views are gone, so onDataChange no longer writes to destroyed
        // views; this relies on onActivityCreated having set both fields.
        databaseReference.removeEventListener(valueEventListener);
    }
}
