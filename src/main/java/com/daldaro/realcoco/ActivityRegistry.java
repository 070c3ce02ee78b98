/*
 * Keeps launched Activity objects under increasing integer keys so that finishAll can later finish
 * every one of them in a single pass over the map.
 */
package com.daldaro.realcoco;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class ActivityRegistry {

    String tag = "*>FunActivityList";
    HashMap<Integer, Activity> activities; // 소멸된 화면은 ByappsApplication.onActivityDestroyed 에서 빠짐
    int nextNo = 0;

    public ActivityRegistry(){

        activities = new HashMap<Integer, Activity>();
    }

    public int registerActivity(Activity activity){
        // The counter is only ever incremented, so keys run 0, 1, 2 and so on, and each
        // registration gets a key not handed out before.
        int no = nextNo++;
        Log.d(tag, "no:"+no);
        activities.put(no, activity);
        return no;
    }

    /**
     * Calls finish on each stored Activity but leaves the map itself unchanged.
     */
    public void finishAll(){

        if(activities.size()>0){
            Iterator<Integer> keys = activities.keySet().iterator();

            while (keys.hasNext()){
                int key = keys.next();

                Activity activity = activities.get(key);
                activity.finish();

            }

        }

    }

}
