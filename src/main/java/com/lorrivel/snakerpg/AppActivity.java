/*
 * Ties the MyTalking singleton to the activity's lifetime: it is initialised with this activity on
 * create and destroyed before the activity itself.
 */
package com.lorrivel.snakerpg;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTalking.getInstance().init(this);
    }

    @Override
    protected void onDestroy() {
        MyTalking.getInstance().destroy();
        super.onDestroy();
    }
}
