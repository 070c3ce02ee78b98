package com.daldaro.realcoco;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ClearService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
