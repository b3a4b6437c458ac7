/*
 * Keeps a static stack of activities so callers can pop the latest one or finish them all. If more
 * than 10 are held when a new one is pushed, every held activity is finished and cleared first.
 */
package com.zallarix.lib.tool;

import android.app.Activity;

import java.util.Stack;

public class ActivityUtil {

    static Stack<Activity> stack = new Stack<Activity>();

    public static Activity popOne() {
        if (stack.size() > 0) return stack.pop();
        return null;
    }

    public static void pushOne(Activity act) {

        if (stack.size()>10){
            finishAll();
        }
        stack.push(act);
    }

    public static void finishAll() {

        while (stack.size() > 0) {

            Activity act = stack.pop();
            if (act == null) break;

            act.finish();
        }

    }

}
