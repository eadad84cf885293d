package com.dalvetix.tools;

import android.app.Application;

import com.dalvetix.config.DalvetixConfig;
import com.dalvetix.tools.helper.SQLiteManager;
import com.dalvetix.tools.helper.SessionManager;

/**
 * Application class: initialises the database, the session and the config library.
 */
public class DalvetixToolsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SQLiteManager.initialize(this);
        SessionManager.initialize(this);
        DalvetixConfig.initialize(this);
    }
}
