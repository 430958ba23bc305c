/*
 * Declares the same listener, interrupt, cancel-check and single or multiple result execution
 * calls as the public task interface. It also adds a compile-time DEBUG constant set to true,
 * which every implementer inherits.
 */
package com.lorsator.gemstoneLishts_WiFi.esptouch.task;

import com.lorsator.gemstoneLishts_WiFi.esptouch.IEsptouchListener;
import com.lorsator.gemstoneLishts_WiFi.esptouch.IEsptouchResult;

import java.util.List;

/**
 * This will be current interface of esptouch task
 */
public interface __IEsptouchTask
{
    public static final boolean DEBUG = true;

    public void setEsptouchListener(IEsptouchListener listener);

    public void interrupt();

    public boolean isCancelled();

    public IEsptouchResult executeForResult() throws RuntimeException;

    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) throws RuntimeException;
}
