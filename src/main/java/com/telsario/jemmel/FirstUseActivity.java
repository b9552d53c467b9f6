/*
 * Runs once before the main screens to prepare the local database. When the stored database
 * version is below 7, it shows a spinner and starts a background task. The task upgrades the
 * schema, loads bus and pharmacy records from serialized asset files, saves version 7, then opens
 * SplashActivity; otherwise the activity goes straight to SplashActivity. If setup throws, either
 * in onCreate or in the task, an error panel replaces the spinner, with a button that clears the
 * app's data. onCreate also applies the saved language, first storing the device language when
 * none is saved.
 */
package com.telsario.jemmel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.SpriteFactory;
import com.github.ybq.android.spinkit.Style;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.telsario.jemmel.models.Bus;
import com.telsario.jemmel.models.Pharmacy;
import com.telsario.jemmel.utils.DBHandler;
import com.telsario.jemmel.utils.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Locale;

public class FirstUseActivity extends Activity {

    /**
     * Created in onCreate before the version check and handed to CreateDataBaseTask, so the
     * activity and the task share one handler.
     */
    private DBHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DBHandler(this, null);
        try {
            // Versions 7 and above need no setup; 7 is the number the task saves after a
            // successful load.
            if (DBHandler.oldVersion < 7) {
                setContentView(R.layout.activity_first_use);
                SpinKitView spin_kit = findViewById(R.id.spin_kit);
                // Picks the spinner animation by its position in the library's Style enum.
                Style style = Style.values()[8];
                Sprite drawable = SpriteFactory.create(style);
                spin_kit.setIndeterminateDrawable(drawable);
                // The work runs off the main thread; the task reports its outcome through
                // onProgressUpdate, which either finishes this activity or shows the error panel.
                new CreateDataBaseTask(dbHandler).execute();
            } else {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                // finish removes this activity from the back stack, so Back from the splash flow
                // does not return here.
                finish();
            }
        } catch (Exception e) {
            // Any failure while checking the version or building the spinner leads here: the
            // progress area is hidden, the recovery panel is shown, and onCreate returns before
            // the locale step.
            Log.d("FUA", "onCreate : " + e.getMessage());
            final RelativeLayout view = findViewById(R.id.relativeLayout);
            final LinearLayout linearLayout = findViewById(R.id.linearLayout);
            Button btn_clear_app_data = findViewById(R.id.btn_clear_app_data);
            btn_clear_app_data.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Runs the platform's pm clear command for this package, which wipes its
                        // stored data, including databases and preferences; errors are only
                        // printed.
                        Runtime.getRuntime().exec("pm clear com.telsario.jemmel");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            view.setVisibility(View.GONE);
            linearLayout.setVisibility(View.VISIBLE);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = prefs.getString("language", "");

        // A missing or empty language preference is filled from the device locale and written with
        // commit, which writes synchronously, so later screens read the same value.
        if (lang == null || lang.equals("")) {
            SharedPreferences.Editor editor = prefs.edit();
            lang = Locale.getDefault().getLanguage();
            editor.putString("language", Locale.getDefault().getLanguage());
            editor.commit();
        }
        Helper.setLocale(this, lang);
    }

    /**
     * Called from the task's background thread. Bus rows are inserted only when the buses table is
     * empty, while pharmacy rows are read and inserted on every call. Each asset holds a
     * Java-serialized ArrayList, so the Bus and Pharmacy classes must stay compatible with that
     * serialized form.
     */
    public void initializeDataBase() {


        if (dbHandler.isTableBusesEmpty()) {
            Log.i("jfic", "table buses empty.");

            InputStream is = null;
            try {
                is = getAssets().open("buses.txt");
                ObjectInputStream ois = new ObjectInputStream(is);
                ArrayList<Bus> listBuses = (ArrayList<Bus>) ois.readObject();
                for (Bus bus : listBuses) {
                    dbHandler.addBus(bus);
                }
                is.close();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Wrapping checked failures in RuntimeException lets doInBackground catch them and
                // report the error, so the version is not saved.
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

        } else {
            Log.i("jfic", "table buses full.");
        }

        Log.i("jfic", "table pharmacies empty.");
        InputStream is = null;
        try {
            is = getAssets().open("pharmacies.txt");
            ObjectInputStream ois = new ObjectInputStream(is);
            ArrayList<Pharmacy> pharmacies = (ArrayList<Pharmacy>) ois.readObject();
            for (Pharmacy pharmacy : pharmacies) {
                dbHandler.addPharmacy(pharmacy);
            }
            is.close();
            ois.close();

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Inner, non-static class: it calls initializeDataBase and finish on the enclosing activity.
     */
    public class CreateDataBaseTask extends AsyncTask<Void, String, Void> {

        private DBHandler dbHandler;

        public CreateDataBaseTask(DBHandler dbHandler) {
            this.dbHandler = dbHandler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... p) {

            try {
                // Order matters: the schema is upgraded before rows are inserted, and version 7 is
                // saved only after both steps succeed. Any exception skips the save and publishes
                // the error value instead.
                dbHandler.upgrade();
                initializeDataBase();
                Helper.saveDbVersion(FirstUseActivity.this, 7);
                // The outcome is sent through publishProgress rather than returned, so
                // onProgressUpdate, which runs on the main thread, handles both outcomes and
                // onPostExecute stays empty.
                publishProgress("success");
            } catch (Exception e) {
                Log.d("FUA", "doInBackground : " + e.getMessage());
                publishProgress("erreur");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Any value other than success, here the error value, shows the same recovery panel as
            // the catch block in onCreate.
            if(values[0].equalsIgnoreCase("success")) {
                Intent intent = new Intent(FirstUseActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
            }else{
                final RelativeLayout view = findViewById(R.id.relativeLayout);
                final LinearLayout linearLayout = findViewById(R.id.linearLayout);
                Button btn_clear_app_data = findViewById(R.id.btn_clear_app_data);
                btn_clear_app_data.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Runtime.getRuntime().exec("pm clear com.telsario.jemmel");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                view.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
            }
        }

    }


}
