/*
 * Base for a queued unit of work: subclasses put the work in onDo, which run calls. Each task also
 * carries a Handler and message code for its caller, a priority that compareTo orders by, and a
 * flag string that equals treats as identity. Priority is the only field with a setter, so a task
 * can be re-ranked after it is created.
 */
package com.zallarix.weiyu.utils.async;

import android.os.Handler;

public abstract class ExecuteTask implements Runnable,Comparable<ExecuteTask>{

    /**
     * Larger value means higher rank; MIDDLE_PRIORITY (3) is used by every constructor that takes
     * no priority.
     */
    public static final int HIGHEST_PRIORITY = 6;
    public static final int HIGHER_PRIORITY = 5;
    public static final int HIGH_PRIORITY = 4;
    public static final int MIDDLE_PRIORITY = 3;
    public static final int LOW_PRIORITY = 2;
    public static final int LOWER_PRIORITY = 1;
    public static final int LOWEST_PRIORITY = 0;

    private Handler handler;
    private int msgWhat;
    private int priority;
    private String flag;

    public ExecuteTask(Handler handler,int msgWhat) {
        this.handler = handler;
        this.msgWhat = msgWhat;
        this.priority = MIDDLE_PRIORITY;
        // Without an explicit flag, the flag comes from toString(), so two tasks built this way
        // differ by flag unless their toString results match.
        flag = toString();
    }

    public ExecuteTask(Handler handler,int msgWhat,int priority) {
        this.handler = handler;
        this.msgWhat = msgWhat;
        this.priority = priority;
        flag = toString();
    }
    public ExecuteTask(Handler handler,int msgWhat,String flag) {
        this.handler = handler;
        this.msgWhat = msgWhat;
        this.priority = MIDDLE_PRIORITY;
        this.flag = flag;
    }
    public ExecuteTask(Handler handler,int msgWhat,int priority,String flag) {
        this.handler = handler;
        this.msgWhat = msgWhat;
        this.priority = priority;
        this.flag = flag;
    }
    public abstract void onDo();
    public Handler getHandler() {
        return handler;
    }
    public int getMsgWhat() {
        return msgWhat;
    }
    public int getPriority() {
        return priority;
    }
    public String getFlag() {
        return flag;
    }
    public void setPriority(int priority) {
        this.priority = priority;
    }
    @Override
    public void run() {
        onDo();
    }
    @Override
    public int compareTo(ExecuteTask another) {
        // Orders by ascending priority value: a LOW_PRIORITY (2) task sorts before a HIGH_PRIORITY
        // (4) one, and equal priorities give 0.
        if(priority < another.priority){
            return -1;
        }else if(priority > another.priority){
            return 1;
        }
        return 0;
    }
    public boolean equals(ExecuteTask another) {
        // Identity rests on flag alone; priority, handler and msgWhat are ignored, and a null flag
        // passed to a String constructor makes this call throw.
        return flag.equals(another.flag);
    }

}
