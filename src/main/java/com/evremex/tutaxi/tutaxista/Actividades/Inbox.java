/*
 * Lists the pending inbox entries from the static AppConfig.pendingRequests in a ListView and
 * reads AppConfig.lastMessage aloud once the speech engine is ready. The list is rebuilt from
 * scratch on every resume and on every "newmessage" broadcast received while the screen is in the
 * foreground. messages is the same list the adapter holds, so adding to it and calling
 * notifyDataSetChanged is what updates the view.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import constants.AppConfig;
import constants.InboxMessage;
import constants.TripListAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evremex.tutaxi.tutaxista.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Inbox extends AppCompatActivity implements TextToSpeech.OnInitListener {

    private ListView listView;
    private TripListAdapter adapter;
    /**
     * This is the same list object passed to the adapter, so it is only cleared and refilled,
     * never replaced.
     */
    private List messages;

    /**
     * No handler is given at registration, so onReceive runs on the main thread, and the clear and
     * the adds happen in order. Each entry is a Map read by the keys titlemsginbox, msginbox and
     * datemsginbox; a missing key becomes the text "null".
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refills the list with every pending entry on each broadcast.
            messages.clear();
            for (int inc = 0; inc < AppConfig.pendingRequests.size(); inc++) {
                Map map = (Map) AppConfig.pendingRequests.get(inc);
                String name = String.valueOf(map.get("titlemsginbox"));
                map.get("titlemsginbox");
                String lastMessage = String.valueOf(map.get("msginbox"));
                String lastMessageDate = String.valueOf(map.get("datemsginbox"));
                addMessage(name, lastMessage, false, lastMessageDate);
            }
        }
    };
    private IntentFilter filter;
    private TextToSpeech tts;

    //Agrega los items item to the listview
    private void addMessageItem(final InboxMessage item) {
        // runOnUiThread runs the add at once when already on the UI thread and posts it otherwise,
        // so the adapter's list only changes on that thread.
        runOnUiThread(new Runnable() {
            public void run() {
                messages.add(item);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void addMessage(String name, String text, boolean isMine, String datetime) {
        InboxMessage item = new InboxMessage(name, text, isMine, datetime);
        addMessageItem(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.termsAcceptedFlag) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setContentView(R.layout.activity_inbox);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_greeting);

        setSupportActionBar(mToolbar);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Opening the inbox clears the shared alarm flag.
        AppConfig.alarmActive = false;
        this.listView = (ListView) this.findViewById(R.id.listMsginbox);

        this.messages = new ArrayList<InboxMessage>();
        this.adapter = new TripListAdapter(this, messages);
        this.listView.setAdapter(adapter);


        filter = new IntentFilter();
        filter.addAction("newmessage");

        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("%%%%%", "se oprimio boton atras");
                onBackPressed();
            }
        });

        // Creates the speech engine with this activity as listener; onInit runs later, once the
        // engine has started.
        tts = new TextToSpeech(this, this);

    }

    @Override
    public void onDestroy() {
        // Don't forget to shutdown tts!
        if (tts != null) {
            tts.stop();
            // stop halts any speech in progress and shutdown releases the engine before the
            // activity is torn down.
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Uses the device's default locale; if its data is missing or unsupported, the error
            // is logged and nothing is spoken.
            int result = tts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TextToSpeech", "Languaje no valido.");
            } else {
                String myText1 = AppConfig.lastMessage;
                // AppConfig.lastMessage must be non-null, since toLowerCase is called on it.
                // QUEUE_ADD appends after any speech already queued instead of interrupting it.
                tts.speak(myText1.toLowerCase(), TextToSpeech.QUEUE_ADD, null);
            }
        } else {
            Log.e("TextToSpeech", "No se pudo iniciar TTS");
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter);
        } else {
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        }

        // Each resume refills the list with all pending entries.
        messages.clear();
        // The list is refilled here as well, so entries added to AppConfig.pendingRequests while
        // the screen was paused appear on return.
        for (int inc = 0; inc < AppConfig.pendingRequests.size(); inc++) {
            Map map = (Map) AppConfig.pendingRequests.get(inc);
            String name = String.valueOf(map.get("titlemsginbox"));
            map.get("titlemsginbox");
            String lastMessage = String.valueOf(map.get("msginbox"));
            String lastMessageDate = String.valueOf(map.get("datemsginbox"));
            addMessage(name, lastMessage, false, lastMessageDate);
        }
    }
}
