package cz.brivalin.dispecink;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Hlavní aktivita: Capacitor s webovou aplikací dispečinku a pluginem OrderAlarm. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pluginy se registrují před vytvořením mostu v super.onCreate.
        registerPlugin(OrderAlarmPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
